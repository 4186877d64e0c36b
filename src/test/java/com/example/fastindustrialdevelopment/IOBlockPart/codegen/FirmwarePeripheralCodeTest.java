/*
 * Checks the assembly text that the peripheral generators write, one peripheral per test. Each
 * test switches peripherals on through static InitStepBlockView fields, fills the public fields of
 * a new FirmwareBench's init and step blocks, calls assembled(), and searches the returned program
 * for exact runs of instructions. has() requires a contiguous block of lines and count() counts
 * occurrences. Names read from variables follow one rule: suffix 1 is the low byte and 2 the high
 * byte, as the EEPROM, timer and ADC checks show. Two tests drive the EEPROM and soft UART dialogs
 * instead and check which names MacroRegistry keeps after each button.
 */
package com.example.fastindustrialdevelopment.IOBlockPart.codegen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.example.fastindustrialdevelopment.IOBlockPart.assembly.MacroRegistry;
import com.example.fastindustrialdevelopment.IOBlockPart.blockui.InitStepBlockView;
import com.example.fastindustrialdevelopment.IOBlockPart.blockui.StepBlockView;
import com.example.fastindustrialdevelopment.IOBlockPart.peripherals.eeprom.EepromDialog;
import com.example.fastindustrialdevelopment.IOBlockPart.stringdialogs.StringSearchGenerator;
import com.example.fastindustrialdevelopment.IOBlockPart.uartsoft.UartSoftDialog;
import com.example.fastindustrialdevelopment.IOBlockPart.uartsoft.UartSoftSetupDialog;
import com.grafcetstudio.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

/** Each peripheral's routine as the generators emit it into a whole program that must assemble. */
@RunWith(RobolectricTestRunner.class)
public class FirmwarePeripheralCodeTest {

    /**
     * Joins the expected lines with newlines and adds a trailing newline, so the lines must follow
     * one another with nothing between them, each ending exactly where shown. That includes
     * trailing spaces such as in "MOVLW  1 ", and the last line must itself be followed by a
     * newline in the code.
     */
    private static void has(String code, String... lines) {
        String block = String.join("\n", lines) + "\n";
        assertTrue("missing:\n" + block, code.contains(block));
    }

    /**
     * Quoting makes the part match literally, and limit -1 keeps trailing empty pieces, so pieces
     * minus one is the number of occurrences: "xaxa" split on "xa" gives three pieces, so two
     * occurrences.
     */
    private static int count(String code, String part) {
        return code.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    public void lcdPrintsTextWrapsAtColumnSixteenAndPrintsIntegers() throws Exception {
        FirmwareBench bench = new FirmwareBench();
        InitStepBlockView.lcd16x2Enabled = true;
        // Seventeen characters, so exactly one ('Q') falls past column sixteen.
        bench.init.lcdText = "ABCDEFGHIJKLMNOPQ";
        StepBlockView step = bench.step;
        step.lcd16x2IsUse = true;
        step.lcdText = "N=count";
        step.variableFormat = "%d";
        step.arithmeticValues.put("count", "count+1");
        String code = bench.assembled();
        has(code, "#DEFINE LCD_RS PIN_D0", "#DEFINE LCD_RW PIN_D1");
        // 'P' (80) is the sixteenth character and is still sent on the first row. The cursor then
        // moves to x 1, y 2 before 'Q' (81).
        has(code, "MOVLW  80", "MOVWF  LCD_BYTE_SEND", "CALL  lcdPutc",
                "MOVLW  1 ", "MOVWF  LCD_X ", "MOVLW  2 ", "MOVWF  LCD_Y ", "CALL  lcdGotoxy ", "MOVLW  81");
        // After 'N', the '=' (61) is sent, then the variable through its low byte count1 and the
        // "%d" print routine.
        has(code, "MOVLW  61", "MOVWF  LCD_BYTE_SEND", "CALL  lcdPutc",
                "MOVFF  count1,LCD_BYTE_SEND", "MOVFF count1,PIF_VALUE", "CALL  LCD16_2printIntegerFormat");
        // The print routine's own label must be emitted as well, so its CALL resolves.
        assertTrue(code.contains("LCD16_2printIntegerFormat:"));
    }

    @Test
    public void lcdShowsEachValueAfterItsOwnTextAsOftenAsTheTextNamesIt() throws Exception {
        FirmwareBench bench = new FirmwareBench();
        InitStepBlockView.lcd16x2Enabled = true;
        StepBlockView step = bench.step;
        step.lcd16x2IsUse = true;
        // The text names count twice and total once, and the format has one "%d" for each of the
        // three.
        step.lcdText = "C=count T=total count";
        step.variableFormat = "%d%d%d";
        step.arithmeticValues.put("count", "count+1");
        step.arithmeticValues.put("total", "total+2");
        String code = bench.assembled();
        String[] count = {"MOVFF  count1,LCD_BYTE_SEND", "MOVFF count1,PIF_VALUE", "CALL  LCD16_2printIntegerFormat"};
        String[] total = {"MOVFF  total1,LCD_BYTE_SEND", "MOVFF total1,PIF_VALUE", "CALL  LCD16_2printIntegerFormat"};
        // Expected order: '=' (61) then count; space (32), 'T' (84), '=' (61) then total; space
        // (32) then count a second time, with no '=' before it.
        has(code, "MOVLW  61", "MOVWF  LCD_BYTE_SEND", "CALL  lcdPutc", count[0], count[1], count[2],
                "MOVLW  32", "MOVWF  LCD_BYTE_SEND", "CALL  lcdPutc", "MOVLW  84", "MOVWF  LCD_BYTE_SEND", "CALL  lcdPutc",
                "MOVLW  61", "MOVWF  LCD_BYTE_SEND", "CALL  lcdPutc", total[0], total[1], total[2],
                "MOVLW  32", "MOVWF  LCD_BYTE_SEND", "CALL  lcdPutc", count[0], count[1], count[2]);
    }

    @Test
    public void lcdI2cDefinesItsBusPinsAndSendsCharacters() throws Exception {
        FirmwareBench bench = new FirmwareBench();
        InitStepBlockView.lcdI2cEnabled = true;
        // Only SDA is mapped; the check is that this pin reaches the program.
        bench.init.lcdI2cPinMap.put("SDA", "PIN_C3");
        bench.step.lcdI2cIsUse = true;
        bench.step.lcdI2cText = "OK";
        String code = bench.assembled();
        assertTrue(code.contains("PIN_C3") && code.contains("CALL  LCD_I2C_Init"));
        // "OK" is sent as 79 then 75.
        has(code, "MOVLW  79", "MOVWF  LCD_BYTE_SEND", "CALL  LCD_I2C_Putc", "MOVLW  75");
    }

    @Test
    public void keypadOfThreeColumnsScansNoFourthColumn() throws Exception {
        FirmwareBench bench = new FirmwareBench();
        InitStepBlockView.keypadEnabled = true;
        // A "4*3" model has three columns, so no fourth-column name may appear anywhere in the
        // program.
        InitStepBlockView.keypadModel = "4*3";
        bench.step.keypad16IsUse = true;
        bench.step.keypad16VariableName = "key";
        String code = bench.assembled();
        // The scanned key is copied from keypad16_value into the low byte of key.
        has(code, "CALL  keypad16_getKey", "MOVFF  keypad16_value,key1");
        assertFalse(code.contains("KEYPAD16_C4"));
        assertTrue("KEY0 is '1'", code.contains("movlw 49"));
    }

    @Test
    public void softUartSendsEachVariableOnceAndReadsAnArray() throws Exception {
        FirmwareBench bench = new FirmwareBench();
        InitStepBlockView.uartSoftEnabled = true;
        StepBlockView step = bench.step;
        step.uartSoftIsUse = step.uartSoftSendIsUse = step.uartSoftReceiveArrayIsUse = true;
        // count is named once, then '!' follows it.
        step.uartSoftSend = "C=count!";
        step.uartSoftReceiveArray = "buf";
        step.uartSoftReceiveArraySize = "4";
        step.arithmeticValues.put("count", "count+1");
        String code = bench.assembled();
        // The low byte of count goes through buffer to the send routine, and '!' (33) comes right
        // after.
        has(code, "MOVFF  count1,buffer", "CALL  uart_soft_send_byte", "MOVLW  33");
        assertEquals(1, count(code, "MOVFF  count1,buffer"));
        // The array size 4 is loaded into bufSize and FSR0 is pointed at buf before the array is
        // read.
        has(code, "MOVLW 4", "MOVWF bufSize", "LFSR FSR0,buf");
    }

    @Test
    public void hardwareUartOnC7C6SetsItsBaudRateAndPrintsAndReceives() throws Exception {
        FirmwareBench bench = new FirmwareBench();
        InitStepBlockView.uartEnabled = true;
        // These settings go into a static map on InitStepBlockView, not into the bench's init
        // block.
        InitStepBlockView.uartSetupValues.put("RX_PIN", "PIN_C7");
        InitStepBlockView.uartSetupValues.put("TX_PIN", "PIN_C6");
        InitStepBlockView.uartSetupValues.put("BAUD_RATE", "19200");
        HashMap<String, String> actions = bench.step.uartActions;
        actions.put("IS_SEND", "true");
        actions.put("DATA_SEND", "U=count");
        actions.put("DATA_FORMAT", "%d");
        actions.put("IS_RECEIVE", "true");
        actions.put("DATA_RECEIVE", "rx");
        bench.step.arithmeticValues.put("count", "count+1");
        String code = bench.assembled();
        // The expected SPBRG1 value 207 and SPBRGH1 value 0 are the ones these pins and the 19200
        // rate produce.
        has(code, "MOVLW 207", "MOVWF 0XFAF ;SPBRG1", "MOVLW 0", "MOVWF 0XFD4 ;SPBRGH1 configuration vitesse de communication");
        // Accepts the call with either one or two spaces after CALL.
        assertTrue(code.contains("CALL  UARTprintIntegerFormat") || code.contains("CALL UARTprintIntegerFormat"));
        // The received byte is moved from buffer into rx1.
        has(code, "CALL  uart_read_byte", "MOVFF  buffer,rx1");
    }

    @Test
    public void gsmDialsTheNumberAndSendsAnSmsWithEachVariableOnce() throws Exception {
        FirmwareBench bench = new FirmwareBench();
        InitStepBlockView.gsmEnabled = true;
        StepBlockView step = bench.step;
        step.gsmSim800lIsUse = step.gsmMakingCallIsUse = step.gsmSendingSmsIsUse = step.gsmReadingSmsIsUse = true;
        // Both numbers start "+-3", and the check below expects '+' (43) to be followed directly
        // by '3' (51), so the '-' is not sent between them.
        step.gsmMakingCallNumber = "+-3-3-6";
        step.gsmSendingSmsNumber = "+-3";
        step.gsmSendingSmsText = "N=count end";
        step.gsmReadingSmsBuffer = "sms";
        step.gsmReceivingSmsBufferSize = 8;
        step.arithmeticValues.put("count", "count+1");
        String code = bench.assembled();
        has(code, "MOVLW 43//+", "MOVWF buffer", "CALL GSMSIM800L_send_byte", "MOVLW 51//3");
        // Though the SMS names count only once, a second copy would raise this count above one.
        assertEquals(1, count(code, "MOVFF  count1,buffer"));
        // The space (32) that starts " end" follows the count byte.
        has(code, "MOVFF  count1,buffer", "CALL  GSMSIM800L_send_byte", "MOVLW  32");
        // The read buffer size 8 goes into smsSize and FSR0 is pointed at sms.
        has(code, "MOVLW 8", "MOVWF smsSize", "LFSR FSR0,sms");
        // Both the call and the routine's label must be present.
        assertTrue(code.contains("CALL  GSMSIM800L_INITIALIZATION") && code.contains("GSMSIM800L_INITIALIZATION:"));
    }

    @Test
    public void eepromSplitsALiteralAddressAndReadsFromAVariableAddress() throws Exception {
        FirmwareBench bench = new FirmwareBench();
        InitStepBlockView.eepromEnabled = true;
        StepBlockView step = bench.step;
        step.eepromIsUse = step.eepromWriteByteIsUse = step.eepromReadByteIsUse = true;
        // 300 = 1 × 256 + 44, so the high address byte is 1 and the low byte is 44.
        step.eepromWriteByteAddr = "300";
        step.eepromWriteByteValue = "7";
        step.eepromReadByteAddr = "idx";
        step.eepromReadByteValue = "back";
        String code = bench.assembled();
        // A literal address is split: 1 into EEADRH, 44 into EEADR, then the value 7 into EEDATA.
        has(code, "MOVLW  1", "MOVWF  EEADRH", "MOVLW  44", "MOVWF  EEADR", "MOVLW  7", "MOVWF  EEDATA", "CALL  EEPROM_WRITE_BYTE");
        // A variable address is copied byte by byte, idx2 to EEADRH and idx1 to EEADR, and the
        // byte read is stored from W into back1.
        has(code, "MOVFF  idx2,EEADRH", "MOVFF  idx1,EEADR", "CALL  EEPROM_READ_BYTE", "MOVWF  back1");
    }

    @Test
    public void eepromWriteWaitsUntilTheByteIsWritten() throws Exception {
        FirmwareBench bench = new FirmwareBench();
        InitStepBlockView.eepromEnabled = true;
        StepBlockView step = bench.step;
        step.eepromIsUse = step.eepromWriteByteIsUse = true;
        step.eepromWriteByteAddr = "300";
        step.eepromWriteByteValue = "7";
        // WR is polled until it clears, and only then are interrupts enabled again.
        has(bench.assembled(), "BSF EECON1, WR ; Set WR bit to begin write", "EEPROM_WRITE_WAIT:",
                "BTFSC EECON1, WR ; Wait for write to complete", "GOTO EEPROM_WRITE_WAIT", "BSF INTCON, GIE ; Enable Interrupts");
    }

    @Test
    public void eepromDialogReleasesTheReadBlockLabel() {
        FirmwareBench bench = new FirmwareBench();
        // Registered in lower case, the label is listed in upper case as "DATA:8".
        MacroRegistry.addLabel("data:8");
        Intent intent = new Intent();
        intent.putExtra("EEPROM_READ_BLOCK_VALUE", "data");
        intent.putExtra("EEPROM_READ_BLOCK_SIZE", "8");
        // A click on button5 must leave the label registered; the second dialog's button4 click
        // must release it.
        new EepromDialog(bench.context, intent, data -> { }).findViewById(R.id.button5).performClick();
        assertTrue("cancel keeps it", MacroRegistry.getLabelNames().contains("DATA:8"));
        new EepromDialog(bench.context, intent, data -> { }).findViewById(R.id.button4).performClick();
        assertFalse(MacroRegistry.getLabelNames().contains("DATA:8"));
    }

    @Test
    public void softUartDialogsCancelledKeepTheReceiveNames() {
        FirmwareBench bench = new FirmwareBench();
        // These names match what the intent extras below describe: rx as rx1, and buf with size 4
        // as "buf:4".
        MacroRegistry.addUsed("rx1");
        MacroRegistry.addLabel("buf:4");
        Intent intent = new Intent();
        intent.putExtra("UART_SOFT_RECEIVE", "rx");
        intent.putExtra("UART_SOFT_RECEIVE_ARRAY", "buf");
        intent.putExtra("UART_SOFT_RECEIVE_ARRAY_SIZE", "4");
        new UartSoftDialog(bench.context, intent, data -> { }).findViewById(R.id.button5).performClick();
        assertTrue(MacroRegistry.getUsedNamesCopy().contains("RX1") && MacroRegistry.getLabelNames().contains("BUF:4"));
        // The setup dialog reads a pin-assignment map from the intent; an empty one is given.
        intent.putExtra("UART_SOFT_PIN_Assignment", new HashMap<String, String>());
        new UartSoftSetupDialog(bench.context, intent, data -> { }).findViewById(R.id.button5).performClick();
        assertTrue(MacroRegistry.getUsedNamesCopy().contains("RX1"));
    }

    @Test
    public void stepperMotorTurnsForwardTheGivenNumberOfStepsOrInReverse() throws Exception {
        FirmwareBench bench = new FirmwareBench();
        HashMap<String, String> event = stepperMotorForward(bench, "300");
        String code = bench.assembled();
        has(code, "#DEFINE    ARMA PIN_E4");
        // SM_TEMP counts the 20 steps down inside the ARM1 loop. Speed 300 is loaded as 44 into
        // ARG1L, followed by the high byte 1.
        has(code, "MOVLW    20", "MOVWF    SM_TEMP", "ARM1:", "MOVLW    44", "MOVWF   ARG1L", "MOVLW    1");
        // The empty string demands a blank line between the call and the DECFSZ.
        has(code, "CALL   FORWARD_ARM", "", "DECFSZ    SM_TEMP,F", "GOTO    ARM1");
        // The returned map is the same object stored in stepperMotorEvents, so this change reaches
        // the next assembled(). Any direction other than R.id.forward's value, such as "0", gives
        // the reverse call.
        event.put("DIRECTION", "0");
        assertTrue(bench.assembled().contains("CALL   REVERSE_ARM\n\nDECFSZ"));
    }

    @Test
    public void stepperMotorWithoutASpeedStillAssembles() throws Exception {
        FirmwareBench bench = new FirmwareBench();
        stepperMotorForward(bench, "");
        // With no speed, ARG1 is cleared and ARG2L gets 0XFF, and the program still has to
        // assemble.
        has(bench.assembled(), "ARM1:", "CLRF    ARG1L", "CLRF    ARG1H", "MOVLW    0XFF", "MOVWF   ARG2L");
    }

    /** A stepper motor ARM on E4 to E7 that the bench's step turns forward 20 steps at this speed. */
    private static HashMap<String, String> stepperMotorForward(FirmwareBench bench, String speed) {
        InitStepBlockView.stepperMotorEnabled = true;
        HashMap<String, String> arm = new HashMap<>();
        arm.put("NAME", "ARM");
        arm.put("A", "PIN_E4");
        arm.put("B", "PIN_E5");
        arm.put("C", "PIN_E6");
        arm.put("D", "PIN_E7");
        InitStepBlockView.stepperMotorObjects.put("ARM", arm);
        // A copy of the pin entries, so the event keys below do not enter the init object.
        HashMap<String, String> event = new HashMap<>(arm);
        event.put("IS_USE", "true");
        event.put("STEP", "20");
        event.put("SPEED", speed);
        // The direction is stored as the decimal string of a resource id.
        event.put("DIRECTION", String.valueOf(R.id.forward));
        bench.step.stepperMotorIsUse = true;
        bench.step.stepperMotorEvents.put("ARM", event);
        return event;
    }

    @Test
    public void timer1TakesItsPrescalerExternalClockAndInterruptAndStepSetsAndReadsIt() throws Exception {
        FirmwareBench bench = new FirmwareBench();
        InitStepBlockView.timer1Enabled = true;
        bench.init.timer1Resolution = R.id.DIV_BY4;
        bench.init.timer1Mode = R.id.TIMER1_EXTERNAL;
        bench.init.timer1InterruptionEnabled = true;
        // A macro step with this name is what makes the interrupt check call
        // MACROSTIMER1_INTERRUPT.
        bench.macroStep("TIMER1_INTERRUPT");
        StepBlockView step = bench.step;
        step.timer1IsUse = step.timer1SetTimer = step.timer1GetTimer = true;
        // 1000 = 3 × 256 + 232, so TMR1L gets 232 and TMR1H gets 3.
        step.timer1SetTimerValue = "1000";
        step.timer1GetTimerVariable = "ticks";
        String code = bench.assembled();
        // For this prescaler, T1CON is written as 0X27 and T1GCON is cleared. Bit 7 of T1CON is
        // then set for the external clock.
        has(code, "MOVLW  0X27", "MOVWF  0XFCD //T1CON", "CLRF  0XFAA //T1GCON",
                "BSF  0XFCD, 0X07 //T1CON Timer1 External Clock");
        // When TMR1IF is clear, the check skips on to the next interrupt check.
        has(code, "BTFSS PIR1, TMR1IF", "GOTO INTERRUPT_CHECK1", "CALL MACROSTIMER1_INTERRUPT");
        has(code, "MOVLW    232", "MOVWF    TMR1L", "MOVLW    3", "MOVWF    TMR1H");
        // The timer is read back low byte to ticks1, high byte to ticks2.
        has(code, "MOVFF    TMR1L,ticks1", "MOVFF    TMR1H,ticks2");
    }

    @Test
    public void adcSelectsItsChannelsReferenceAndReadsAChannelIntoAVariable() throws Exception {
        FirmwareBench bench = new FirmwareBench();
        InitStepBlockView.analogReadEnabled = true;
        // Bits 1 and 16 are set. The expected ANCON bytes are 2 (bit 1 in the first byte), 0, and
        // 1 (bit 16 is bit 0 of the third byte); pins A1 and G4 become inputs.
        bench.init.adcPin = (1 << 1) | (1 << 16);
        bench.init.adcVref = R.id.ADC_VREF3;
        bench.step.analogReadIsUse = true;
        // Channel 2 is read into level; ADCON0 then gets 8, which is 2 shifted left two places.
        bench.step.analogReadMap.put(2, "level");
        String code = bench.assembled();
        has(code, "MOVLW  2", "MOVWF  0XF25//ANCON0 ", "MOVLW  0", "MOVWF  0XF24//ANCON1 ", "MOVLW  1", "MOVWF  0XF23//ANCON2 ",
                "//Analog voltage reference", "MOVLW  0x00 ", "MOVWF  ADCON1 //Internal VREF+ (AVDD)");
        assertTrue(code.contains("BSF  PIN_A1_TRIS") && code.contains("BSF  PIN_G4_TRIS"));
        has(code, "MOVLW  8 ", "MOVWF  ADCON0 ");
        // The result's high byte goes to level2 and its low byte to level1.
        has(code, "MOVFF  ADRESH, level2", "MOVFF  ADRESL, level1");
    }

    @Test
    public void stringMatchComparesAReceivedBufferWithText() throws Exception {
        FirmwareBench bench = new FirmwareBench();
        InitStepBlockView.uartSoftEnabled = true;
        StepBlockView step = bench.step;
        step.uartSoftIsUse = step.uartSoftReceiveArrayIsUse = step.stringIsUse = true;
        step.uartSoftReceiveArray = "buf";
        step.uartSoftReceiveArraySize = "4";
        HashMap<String, String> match = new HashMap<>();
        match.put("IS_MATCH", "true");
        match.put("StringMatch1", "buf");
        match.put("StringMatch2", "OK");
        match.put("StringMatchResult", "same");
        step.stringObjects.put("cmp", match);
        String code = bench.assembled();
        // 'O' (79) and 'K' (75) are stored into OKsName1 through POSTINC1. The buffer's size 4
        // then goes into BUFSize and FSR2 points at BUF, with the buffer name in upper case.
        has(code, "LFSR FSR1,OKsName1", "MOVLW 79", "MOVWF POSTINC1", "MOVLW 75", "MOVWF POSTINC1", "LFSR FSR1,OKsName1",
                "MOVLW 4", "MOVWF BUFSize", "LFSR FSR2,BUF");
        // Each try restarts FSR0 from the current buffer position in FSR2 and compares the bytes
        // one at a time.
        has(code, "STRING_SEARCH1:", "LFSR FSR1,OKsName1", "MOVFF FSR2L,FSR0L", "MOVFF FSR2H,FSR0H", "MOVF POSTINC2,w");
        has(code, "BCF STATUS,Z", "MOVF POSTINC0,w", "SUBWF  INDF1,w//+");
        // The result variable is cleared, and the search ends at a label named after the buffer.
        has(code, "CLRF  same1", "STRING_END_BUF1:");
        // One start position for "K" in one byte (TURNKEY is another buffer), six for "END" in eight;
        // the count is decremented first.
        MacroRegistry.addLabel("turnkey:6");
        MacroRegistry.addLabel("key:1");
        has(new StringSearchGenerator().generateStringSearch(null, "key", "K", "hit", 2), "MOVLW 2", "MOVWF KEYSize");
        MacroRegistry.addLabel("line:8");
        has(new StringSearchGenerator().generateStringSearch(null, "line", "END", "hit", 3), "MOVLW 7", "MOVWF LINESize");
    }
}
