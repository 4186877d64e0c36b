/*
 * Generates a PIC18 routine that prints the byte in PIF_VALUE as decimal ASCII through a
 * caller-supplied serial routine. A zero prints "0" directly. Any other value is found by counting
 * PIF_COUNT up from 1 and comparing, and each match prints its own unrolled digit sequence.
 */
package com.example.fastindustrialdevelopment.IOBlockPart.printing;

import com.example.fastindustrialdevelopment.IOBlockPart.assembly.MacroRegistry;

public class IntegerFormatPrinter {

    /**
     * Emits the digits of k as literals: each digit d becomes 0X3d, its ASCII code. For example,
     * 205 sends 0X32, 0X30 and 0X35, each moved to txRegVariable before calling serial.
     */
    private String printDigits(int k, String serial, String txRegVariable) {
        String msg = "";
        msg += "\n";


        String N = String.valueOf(k);
        for (int j = 0; j < N.length(); j++) {
            char digit = N.charAt(j);
            int digitNumber = Character.digit(digit, 10);

            msg += "MOVLW 0X3" + digitNumber + "\n";
            msg += "MOVWF " + txRegVariable + "\n";
            msg += "CALL " + serial + "\n";
        }
        msg += "\n";
        return msg;
    }


    public String printIntegerFormat(String uartType, String serial, String txRegVariable) {
        MacroRegistry.addPending("PIF_VALUE");
        MacroRegistry.addPending("PIF_COUNT");
        String msg ="";
        msg += uartType + "printIntegerFormat:" + "\n";
        msg += "MOVLB  0X0" + "\n";
        msg += "CLRF PIF_COUNT" + "\n";
        // With W cleared, CPFSEQ skips the GOTO only when PIF_VALUE is 0, so that path sends '0'
        // and returns.
        msg += "CLRF WREG" + "\n";
        msg += "CPFSEQ PIF_VALUE" + "\n";
        msg += "GOTO " + uartType + "printIntegerFormat1" + "\n";
        msg += "MOVLW 0X30" + "\n";
        msg += "MOVWF " + txRegVariable + "\n";
        msg += "CALL " + serial + "\n";
        msg += "RETURN" + "\n";
        msg += uartType + "printIntegerFormat1:" + "\n";
        // Unrolls one compare block for each value from 1 to 255, and each block jumps to the next
        // label on a mismatch. uartType prefixes every label so routines for different ports can
        // coexist.
        for(int i =1; i<256 ;i++) {

            msg += "INCF PIF_COUNT,F" + "\n";
            msg += "MOVF PIF_COUNT,w" + "\n";
            msg += "CPFSEQ PIF_VALUE" + "\n";
            msg += "GOTO " + uartType + "printIntegerFormat" + (i + 1) + "\n";
            msg+=printDigits(i,serial,txRegVariable);
            msg += "RETURN" + "\n";
            msg += uartType + "printIntegerFormat" + (i + 1) + ":" + "\n";
        }


        return msg;
    }

}
