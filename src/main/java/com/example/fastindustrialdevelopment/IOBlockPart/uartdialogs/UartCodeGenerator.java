/*
 * Builds PIC assembly text for the UART. Two routine builders emit uart_read_byte and
 * uart_send_byte, and they pick their registers from the RX and TX pins stored in
 * InitStepBlockView.uartSetupValues; generateCode joins them with the integer printing code from
 * IntegerFormatPrinter. expandPrintMacros turns a print text that contains registry variable names
 * into instructions that send each literal character through uart_send_byte and emit each variable
 * as a raw byte or through the integer print routine. Every routine moves data through the
 * variable buffer, which is registered with MacroRegistry.
 */
package com.example.fastindustrialdevelopment.IOBlockPart.uartdialogs;

import com.example.fastindustrialdevelopment.IOBlockPart.blockui.InitStepBlockView;
import com.example.fastindustrialdevelopment.IOBlockPart.assembly.MacroRegistry;
import com.example.fastindustrialdevelopment.IOBlockPart.printing.IntegerFormatPrinter;

import java.util.ArrayList;
import java.util.List;

public class UartCodeGenerator {
    /**
     * Prefix handed to the integer printer and joined to printIntegerFormat to name the routine
     * that print code calls, which gives UARTprintIntegerFormat.
     */
    private String uartLabel = "UART";

    private String readByteCode() {
        // Both routines use the buffer variable, so each builder hands its name to
        // MacroRegistry.addPending.
        MacroRegistry.addPending("buffer");
        // The pin names come from static setup state in InitStepBlockView, so the UART setup must
        // be stored before code is generated.
        final String rxPin = InitStepBlockView.uartSetupValues.get("RX_PIN");
        final String txPin = InitStepBlockView.uartSetupValues.get("TX_PIN");

        String readByte = "";

        // RX on PIN_G2 with TX on PIN_G1 picks the routine that selects bank 0XF with MOVLB around
        // the register access and returns to bank 0; any other pin pair picks the routine without
        // bank switching.
        if (rxPin.equals("PIN_G2") && txPin.equals("PIN_G1")) {
            // BTFSS skips the branch only once bit 5 of 0XFA4 is set, so the routine spins until
            // then, and MOVFF then copies 0XF1D into buffer.
            readByte += "uart_read_byte:\n" +
                    "BTFSS  0XFA4, 5\n" +
                    "BRA    uart_read_byte\n" +
                    "MOVLB  0XF\n" +
                    "MOVFF  0XF1D,buffer\n" +
                    "MOVLB  0\n" +
                    "return\n";
        } else {
            readByte += "uart_read_byte:\n" +
                    "BTFSS  0XF9E, 5\n" +
                    "BRA    uart_read_byte\n" +
                    "MOVFF  0XFAE,buffer\n" +
                    "return\n";
        }

        return readByte;
    }

    private String sendByteCode() {

        MacroRegistry.addPending("buffer");
        final String rxPin = InitStepBlockView.uartSetupValues.get("RX_PIN");
        final String txPin = InitStepBlockView.uartSetupValues.get("TX_PIN");

        String sendByte = "";

        if (rxPin.equals("PIN_G2") && txPin.equals("PIN_G1")) {
            // buffer is loaded into W at the label, so each pass of the wait loop reloads it; once
            // bit 4 of 0XFA4 is set, W is written out.
            sendByte += "uart_send_byte:\n" +
                    "MOVF   buffer,W\n" +
                    "MOVLB  0\n" +
                    "BTFSS  0XFA4, 4\n" +
                    "BRA    uart_send_byte\n" +
                    "MOVLB  0XF\n" +
                    "MOVWF  0XF1C; TXREG2\n" +
                    "MOVLB  0\n" +
                    "return\n";
        } else {
            sendByte += "uart_send_byte:\n" +
                    "MOVF   buffer,W\n" +
                    "BTFSS  0XF9E, 4; TX1IF\n" +
                    "BRA    uart_send_byte\n" +
                    "MOVWF  0XFAD; TXREG1\n" +
                    "return\n";
        }

        return sendByte;
    }

    /**
     * Concatenates the read routine, the send routine and the integer printing code, in that
     * order; the printer is given the prefix, the send routine label and buffer.
     */
    public String generateCode() {
        String uartCode = "";
        uartCode += readByteCode();
        uartCode += sendByteCode();
        uartCode += new IntegerFormatPrinter().printIntegerFormat(uartLabel, "uart_send_byte", "buffer");
        return uartCode;

    }

    /**
     * Turns a print text into send code. Each registry name, minus its last character, is searched
     * case-insensitively. Every occurrence spelled like the first match becomes a "////" marker,
     * and the variable is recorded with "1" appended for each occurrence. For example, registry
     * "TEMP1" and text "t=temp" give chunks ["t=", ""] and variable "temp1".
     */
    public String expandPrintMacros(String excludeeCharacter, String presetCharacter) {
        String line = "";
        // Names are searched in this uppercase copy, while the matched span is taken from the
        // original text so the variable keeps the user's spelling.
        String uppercase = excludeeCharacter.toUpperCase();
        String remaining = excludeeCharacter;
        String[] chuncks;
        String[] separators;
        // utilNames2 lists the variables in text order, and starts is passed with each position to
        // MacroRegistry.textOrderSlot to keep that order.
        List<String> utilNames2 = new ArrayList<String>();
        List<Integer> starts = new ArrayList<Integer>();
        // Counts the variables still to emit, one for each occurrence.
        int sentChar = 0;
        String utilName;
        int lastIndexOf;
        // Replace each used name found in the text (case-insensitively) by a "////" marker
        for (String utilName2 : MacroRegistry.getUsedNamesCopy()) {
            // For example, TEMP1 becomes TEMP.
            utilName = utilName2.substring(0, utilName2.length() - 1);
            if (uppercase.contains(utilName)) {
                // Only the first match fixes the spelling; an occurrence cased differently is not
                // replaced and stays literal text.
                lastIndexOf = uppercase.indexOf(utilName);
                String matched = excludeeCharacter.substring(lastIndexOf, utilName.length() + lastIndexOf);
                remaining = remaining.replace(matched, "////");
                // Skips a spelling already recorded, so a second registry name with the same
                // prefix does not add its occurrences twice.
                if (!utilNames2.contains(matched + "1")) {
                    // Variables are kept in the order they appear in the text, once per
                    // occurrence.
                    for (int at = excludeeCharacter.indexOf(matched); at >= 0; at = excludeeCharacter.indexOf(matched, at + matched.length())) {
                        utilNames2.add(MacroRegistry.textOrderSlot(starts, at), matched + "1");
                        sentChar++;
                    }
                }
            }
        }
        // The negative limit keeps trailing empty parts, so "t=////" gives ["t=", ""] and "////"
        // gives ["", ""].
        chuncks = remaining.split("////", -1);
        // Splitting "%d%c" gives ["", "d", "c"]; because i is incremented before use, the first
        // variable reads separators[1] and the second reads separators[2].
        separators = presetCharacter.split("%");
        int i;
        if (chuncks.length == 0) {
            i = 0;
            while (sentChar > 0) {
                sentChar--;
                utilName = utilNames2.get(i);
                i++;
                if (separators.length != 0) {
                    try {
                        if (separators[i].contains("c")) {
                            line += "MOVFF  " + utilName + ",buffer\n";
                            line += "CALL  uart_send_byte\n";
                        } else {
                            line += "MOVFF  " + utilName + ",buffer\n";
                            line += "MOVFF " + utilName + ",PIF_VALUE\n";
                            line += "CALL  " + uartLabel + "printIntegerFormat\n";
                        }
                    } catch (ArrayIndexOutOfBoundsException e) {
                        line += "MOVFF  " + utilName + ",buffer\n";
                        line += "MOVFF " + utilName + ",PIF_VALUE\n";
                        line += "CALL  " + uartLabel + "printIntegerFormat\n";
                    }
                } else {
                    line += "MOVFF  " + utilName + ",buffer\n";
                    line += "MOVFF " + utilName + ",PIF_VALUE\n";
                    line += "CALL  " + uartLabel + "printIntegerFormat\n";
                }
            }
        } else {
            // With chunks ["t=", ""] and the single variable temp1, t and = are sent first, then
            // temp1, and the empty last chunk sends nothing.
            i = 0;
            // Literal text is sent char by char, each followed by the next variable, if any
            for (String chunck : chuncks) {
                for (char ch : chunck.toCharArray()) {
                    // Each character goes out as its decimal code, so t is sent as 116.
                    line += "MOVLW  " + (int) ch + "\n";
                    line += "MOVWF  buffer\n";
                    line += "CALL  uart_send_byte\n";
                }
                // A chunk ends where a marker was, so one variable follows it while any remain.
                if (sentChar > 0) {
                    sentChar--;
                    utilName = utilNames2.get(i);
                    i++;
                    if (separators.length > 0) {
                        try {
                            // A specifier that contains c sends the raw byte; any other goes
                            // through PIF_VALUE and the integer print routine.
                            if (separators[i].contains("c")) {
                                line += "MOVFF  " + utilName + ",buffer\n";
                                line += "CALL  uart_send_byte\n";
                            } else {
                                line += "MOVFF  " + utilName + ",buffer\n";
                                line += "MOVFF " + utilName + ",PIF_VALUE\n";
                                line += "CALL  " + uartLabel + "printIntegerFormat\n";
                            }
                        } catch (ArrayIndexOutOfBoundsException e) {
                            line += "MOVFF  " + utilName + ",buffer\n";
                            line += "MOVFF " + utilName + ",PIF_VALUE\n";
                            line += "CALL  " + uartLabel + "printIntegerFormat\n";
                        }
                    } else {
                        line += "MOVFF  " + utilName + ",buffer\n";
                        line += "MOVFF " + utilName + ",PIF_VALUE\n";
                        line += "CALL  " + uartLabel + "printIntegerFormat\n";
                    }
                }
            }
        }
        // Empty text with no variables gives an empty string.
        return line;
    }
}
