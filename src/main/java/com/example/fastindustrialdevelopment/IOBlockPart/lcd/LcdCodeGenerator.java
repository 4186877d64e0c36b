/*
 * Generates the text of assembly routines that drive a character LCD over four data lines, and the
 * call sequences that print text and variable values on it. buildSource joins every routine into
 * one block that other routines call by label: lcdSendByte first waits on lcdReadByte's busy bit,
 * then writes two nibbles through lcdSendNibble, while lcdPutc, lcdGotoxy, lcdClear and lcdInit
 * load LCD_BYTE_SEND and LCD_ADDRESS before calling it. generatePrint emits the caller side and
 * sets the static printFormatUsed flag, which buildSource reads. So every generatePrint call must
 * run before buildSource for the integer-print routine to be appended.
 */
package com.example.fastindustrialdevelopment.IOBlockPart.lcd;

import com.example.fastindustrialdevelopment.IOBlockPart.assembly.MacroRegistry;
import com.example.fastindustrialdevelopment.IOBlockPart.blockui.InitStepBlockView;
import com.example.fastindustrialdevelopment.IOBlockPart.printing.IntegerFormatPrinter;
import com.example.fastindustrialdevelopment.IOBlockPart.timing.DelayCodeGenerator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LcdCodeGenerator {

    /**
     * Row width used by gotoPositionCode and wrapPosition; generatePrint overwrites it with 16 or
     * 20 on each call.
     */
    private int columns = 16;
    /**
     * Count of character cells; printing stops once the tracked position reaches it. generatePrint
     * sets it to 32 or 80.
     */
    private int maxPosition = 32;
    /**
     * Prefix for the integer-print routine: buildSource passes it to IntegerFormatPrinter, and
     * generatePrint calls the label LCD16_2printIntegerFormat built from it.
     */
    private String lcdName = "LCD16_2";

    /**
     * Static, so it is shared by every instance and never cleared here. Once any generatePrint
     * call prints an integer value, each later buildSource appends the integer-print routine.
     */
    public static boolean printFormatUsed = false;

    /**
     * Emits a cursor move only when position is exactly a row start. With 16 columns, position 16
     * moves to X=1,Y=2, 32 to row 3 and 48 to row 4. Any other position, including 0, gives an
     * empty string.
     */
    private String gotoPositionCode(int position) {
        String gotoxyCode = "";

        if(position == columns) {
            gotoxyCode += "MOVLW  1 \n";
            gotoxyCode += "MOVWF  LCD_X \n";
            gotoxyCode += "MOVLW  2 \n";
            gotoxyCode += "MOVWF  LCD_Y \n";
            gotoxyCode += "CALL  lcdGotoxy \n";
        } else if(position == (columns*2)) {
            gotoxyCode += "MOVLW  1 \n";
            gotoxyCode += "MOVWF  LCD_X \n";
            gotoxyCode += "MOVLW  3 \n";
            gotoxyCode += "MOVWF  LCD_Y \n";
            gotoxyCode += "CALL  lcdGotoxy \n";
        } else if(position == (columns*3)) {
            gotoxyCode += "MOVLW  1 \n";
            gotoxyCode += "MOVWF  LCD_X \n";
            gotoxyCode += "MOVLW  4 \n";
            gotoxyCode += "MOVWF  LCD_Y \n";
            gotoxyCode += "CALL  lcdGotoxy \n";
        }

        return gotoxyCode;
    }

    // position of the start of the next line, or maxPosition past the third line
    private int wrapPosition(int position) {
        int position_overflow;
        // With 16 columns, 5 gives 16 and 16 also gives 16, because the bound is inclusive. 17
        // gives 32, 40 gives 48, and 49 or more gives maxPosition.
        if (position <= columns) {
            position_overflow = columns;
        } else if (position <= (columns * 2)) {
            position_overflow = (columns * 2);
        } else if (position <= (columns * 3)){
            position_overflow = (columns * 3);
        } else {
            position_overflow = maxPosition;
        }
        return position_overflow;
    }

    /**
     * Routines are only concatenated, so their order here does not matter to the calls between
     * them. Each label is emitted once, whatever order is used.
     */
    public String buildSource() {
        String lcdGeneratedCode = "";
        lcdGeneratedCode += readByteCode();
        lcdGeneratedCode += readNibbleCode();
        lcdGeneratedCode += sendNibbleCode();
        lcdGeneratedCode += sendByteCode();
        lcdGeneratedCode += initCode();
        lcdGeneratedCode += gotoxyCode();
        lcdGeneratedCode += putcCode();
        lcdGeneratedCode += getcCode();
        lcdGeneratedCode += clearCode();


        // Read at build time, so only generatePrint calls made before this point count.
        if(printFormatUsed) {
            IntegerFormatPrinter formatPrinter = new IntegerFormatPrinter();
            lcdGeneratedCode += formatPrinter.printIntegerFormat(lcdName, "lcdPutc", "LCD_BYTE_SEND");
        }
        return lcdGeneratedCode;
    }

    /**
     * Each value is looked up by its define name, and the TRIS define is that same pin text with
     * _TRIS appended. A missing key makes Java string concatenation write the word null into the
     * define.
     */
    public String pinDefines(HashMap<String,String> lcdPins) {
        String lcdPinsDefinesCode = "";
        lcdPinsDefinesCode += "#DEFINE LCD_RS " + lcdPins.get("LCD_RS")+"\n";
        lcdPinsDefinesCode += "#DEFINE LCD_RW " + lcdPins.get("LCD_RW")+"\n";
        lcdPinsDefinesCode += "#DEFINE LCD_EN " + lcdPins.get("LCD_EN")+"\n";
        lcdPinsDefinesCode += "#DEFINE LCD_DATA4 " + lcdPins.get("LCD_DATA4")+"\n";
        lcdPinsDefinesCode += "#DEFINE LCD_DATA5 " + lcdPins.get("LCD_DATA5")+"\n";
        lcdPinsDefinesCode += "#DEFINE LCD_DATA6 " + lcdPins.get("LCD_DATA6")+"\n";
        lcdPinsDefinesCode += "#DEFINE LCD_DATA7 " + lcdPins.get("LCD_DATA7")+"\n";

        lcdPinsDefinesCode += "#DEFINE LCD_RS_TRIS " + lcdPins.get("LCD_RS")+"_TRIS\n";
        lcdPinsDefinesCode += "#DEFINE LCD_RW_TRIS " + lcdPins.get("LCD_RW")+"_TRIS\n";
        lcdPinsDefinesCode += "#DEFINE LCD_EN_TRIS " + lcdPins.get("LCD_EN")+"_TRIS\n";
        lcdPinsDefinesCode += "#DEFINE LCD_DATA4_TRIS " + lcdPins.get("LCD_DATA4")+"_TRIS\n";
        lcdPinsDefinesCode += "#DEFINE LCD_DATA5_TRIS " + lcdPins.get("LCD_DATA5")+"_TRIS\n";
        lcdPinsDefinesCode += "#DEFINE LCD_DATA6_TRIS " + lcdPins.get("LCD_DATA6")+"_TRIS\n";
        lcdPinsDefinesCode += "#DEFINE LCD_DATA7_TRIS " + lcdPins.get("LCD_DATA7")+"_TRIS\n";
        return lcdPinsDefinesCode;
    }

    /**
     * lcdInit depends on lcdSendNibble, lcdSendByte and, through lcdSendByte, lcdReadByte being
     * present in the same output.
     */
    public String initCode() {
        String initSourceCode = "";

        initSourceCode += "lcdInit:\n";

        // Clearing the TRIS bits makes all seven LCD lines outputs before any of them is driven.
        initSourceCode += "BCF  LCD_DATA4_TRIS\n";
        initSourceCode += "BCF  LCD_DATA5_TRIS\n";
        initSourceCode += "BCF  LCD_DATA6_TRIS\n";
        initSourceCode += "BCF  LCD_DATA7_TRIS\n";
        initSourceCode += "BCF  LCD_EN_TRIS\n";
        initSourceCode += "BCF  LCD_RS_TRIS\n";
        initSourceCode += "BCF  LCD_RW_TRIS\n";

        initSourceCode += "BCF  LCD_RS\n";
        initSourceCode += "BCF  LCD_RW\n";
        initSourceCode += "BCF  LCD_EN\n";

        // The delays come from DelayCodeGenerator, which takes the wait in microseconds: 15000
        // before the first nibble and 5000 after each nibble.
        DelayCodeGenerator gen = new DelayCodeGenerator();
        initSourceCode += gen.buildDelayMicros(15000)+"\n";
        // The nibble 3 is sent three times and then 2, each as a bare nibble through lcdSendNibble
        // with no busy check.
        initSourceCode += "MOVLW 0x03\n";
        initSourceCode += "CALL  lcdSendNibble\n";
        initSourceCode += gen.buildDelayMicros(5000) +"\n";
        initSourceCode += "MOVLW 0x03\n";
        initSourceCode += "CALL  lcdSendNibble\n";
        initSourceCode += gen.buildDelayMicros(5000) +"\n";
        initSourceCode += "MOVLW 0x03\n";
        initSourceCode += "CALL  lcdSendNibble\n";
        initSourceCode += gen.buildDelayMicros(5000) +"\n";
        initSourceCode += "MOVLW 0x02\n";
        initSourceCode += "CALL  lcdSendNibble\n";
        initSourceCode += gen.buildDelayMicros(5000) +"\n";
        // From here on, full bytes go through lcdSendByte with LCD_ADDRESS cleared, so each one is
        // sent with RS low.
        initSourceCode += "CLRF LCD_ADDRESS\n";
        initSourceCode += "MOVLW 0X28\n";
        initSourceCode += "MOVWF LCD_BYTE_SEND\n";
        initSourceCode += "CALL  lcdSendByte\n";
        initSourceCode += "MOVLW 0xc\n";
        initSourceCode += "MOVWF LCD_BYTE_SEND\n";
        initSourceCode += "CALL  lcdSendByte\n";
        initSourceCode += "MOVLW 1\n";
        initSourceCode += "MOVWF LCD_BYTE_SEND\n";
        initSourceCode += "CALL  lcdSendByte\n";
        initSourceCode += "MOVLW 6\n";
        initSourceCode += "MOVWF LCD_BYTE_SEND\n";
        initSourceCode += "CALL  lcdSendByte\n";
        initSourceCode += "RETURN\n\n\n";

        return initSourceCode;
    }

    /**
     * Reads one byte as two nibbles, high first, and returns it in W. It leaves LCD_RS as the
     * caller set it: lcdSendByte clears it to read the busy byte, and lcdGetc sets it to read
     * data.
     */
    public String readByteCode() {
        String readByteSourceCode = "";

        // Registers the two scratch names this routine writes; lcdSendByte reuses the same two
        // names.
        MacroRegistry.addPending("tempVarLow");
        MacroRegistry.addPending("tempVarHigh");

        readByteSourceCode += "lcdReadByte:\n";

        // Setting the TRIS bits turns the four data lines into inputs before RW goes high for the
        // read.
        readByteSourceCode += "BSF  LCD_DATA4_TRIS\n";
        readByteSourceCode += "BSF  LCD_DATA5_TRIS\n";
        readByteSourceCode += "BSF  LCD_DATA6_TRIS\n";
        readByteSourceCode += "BSF  LCD_DATA7_TRIS\n";

        readByteSourceCode += "BSF  LCD_RW\n";
        readByteSourceCode += "NOP\n";
        readByteSourceCode += "BSF  LCD_EN\n";
        readByteSourceCode += "NOP\n";
        // The high nibble is sampled while EN is high; EN is then dropped and raised again before
        // the low nibble is sampled.
        readByteSourceCode += "CALL  LCDReadNibble\n";
        readByteSourceCode += "MOVWF  tempVarHigh\n";
        readByteSourceCode += "BCF  LCD_EN\n";
        readByteSourceCode += "NOP\n";
        readByteSourceCode += "BSF  LCD_EN\n";
        DelayCodeGenerator gen = new DelayCodeGenerator();
        readByteSourceCode += gen.buildDelayMicros(1)+"\n";
        readByteSourceCode += "CALL  LCDReadNibble\n";
        readByteSourceCode += "MOVWF  tempVarLow\n";
        readByteSourceCode += "BCF  LCD_EN\n";

        // Data lines go back to outputs so that later nibble writes drive the bus.
        readByteSourceCode += "BCF  LCD_DATA4_TRIS\n";
        readByteSourceCode += "BCF  LCD_DATA5_TRIS\n";
        readByteSourceCode += "BCF  LCD_DATA6_TRIS\n";
        readByteSourceCode += "BCF  LCD_DATA7_TRIS\n";

        // RESULT1 serves as a loop counter of 4. Four one-bit left rotates move the high nibble
        // into bits 4 to 7.
        readByteSourceCode += "MOVLW  0X04\n";
        readByteSourceCode += "MOVWF  RESULT1\n";

        readByteSourceCode += "lcd_read_byte_dec:\n";
        readByteSourceCode += "RLNCF  tempVarHigh,f\n";
        readByteSourceCode += "DECFSZ  RESULT1,f\n";
        readByteSourceCode += "GOTO  lcd_read_byte_dec\n";
        // Example: tempVarHigh 0x0B rotates to 0xB0 and masks to 0xB0. Adding tempVarLow 0x03
        // gives W = 0xB3. The mask clears anything rotated into the low bits.
        readByteSourceCode += "MOVLW  0XF0\n";
        readByteSourceCode += "ANDWF  tempVarHigh,w\n";
        readByteSourceCode += "ADDWF  tempVarLow,w\n";
        readByteSourceCode += "RETURN\n\n\n";
        return readByteSourceCode;
    }

    public String readNibbleCode() {
        String readNibbleSourceCode = "";
        readNibbleSourceCode += "LCDReadNibble:\n";
        readNibbleSourceCode += "CLRF  RESULT1\n";
        readNibbleSourceCode += "MOVLW  1\n";
        readNibbleSourceCode += "BTFSC  LCD_DATA4\n";
        readNibbleSourceCode += "ADDWF  RESULT1,f\n";
        readNibbleSourceCode += "MOVLW  2\n";
        readNibbleSourceCode += "BTFSC  LCD_DATA5\n";
        readNibbleSourceCode += "ADDWF  RESULT1,f\n";
        readNibbleSourceCode += "MOVLW  4\n";
        readNibbleSourceCode += "BTFSC  LCD_DATA6\n";
        readNibbleSourceCode += "ADDWF  RESULT1,f\n";
        readNibbleSourceCode += "MOVLW  8\n";
        readNibbleSourceCode += "BTFSC  LCD_DATA7\n";
        readNibbleSourceCode += "ADDWF  RESULT1,f\n";
        readNibbleSourceCode += "MOVFF  RESULT1,WREG\n";
        readNibbleSourceCode += "RETURN\n\n\n";
        return readNibbleSourceCode;
    }

    /**
     * Sends LCD_BYTE_SEND as two nibbles, with RS taken from LCD_ADDRESS: zero gives RS low and
     * any non-zero value gives RS high. It overwrites W, RESULT1, tempVarHigh and tempVarLow.
     */
    public String sendByteCode() {
        String sendByteSourceCode = "";

        MacroRegistry.addPending("LCD_ADDRESS");
        MacroRegistry.addPending("LCD_BYTE_SEND");

        sendByteSourceCode += "lcdSendByte:\n";

        sendByteSourceCode += "BCF  LCD_EN_TRIS\n";
        sendByteSourceCode += "BCF  LCD_RS_TRIS\n";
        sendByteSourceCode += "BCF  LCD_RW_TRIS\n";

        // RS must be low while polling, so the bytes read back by lcdReadByte are status bytes.
        sendByteSourceCode += "BCF  LCD_RS\n";

        // Loops for as long as bit 7 of the byte read back is set.
        sendByteSourceCode += "lcdReadBytePool:\n";
        sendByteSourceCode += "CALL lcdReadByte\n";
        sendByteSourceCode += "BTFSC WREG,0x07\n";
        sendByteSourceCode += "GOTO lcdReadBytePool\n";
        sendByteSourceCode += "BCF  LCD_RS\n";
        // TSTFSZ skips the BSF when LCD_ADDRESS is zero, so only a non-zero address raises RS.
        sendByteSourceCode += "TSTFSZ  LCD_ADDRESS\n";
        sendByteSourceCode += "BSF  LCD_RS\n";
        sendByteSourceCode += "NOP\n";
        sendByteSourceCode += "BCF  LCD_RW\n";
        sendByteSourceCode += "NOP\n";
        sendByteSourceCode += "BCF  LCD_EN\n";
        sendByteSourceCode += "MOVLW  0X04\n";
        sendByteSourceCode += "MOVWF  RESULT1\n";
        // The copies are made after the busy loop because lcdReadByte overwrites both scratch
        // variables.
        sendByteSourceCode += "MOVFF  LCD_BYTE_SEND,tempVarHigh\n";
        sendByteSourceCode += "MOVFF  LCD_BYTE_SEND,tempVarLow\n";
        // Four one-bit right rotates bring the high nibble down. For 0x28 the high copy becomes
        // 0x82, masked to 2, which is sent first; the low copy masks to 8, which is sent second.
        sendByteSourceCode += "lcd_send_byte_dec:\n";
        sendByteSourceCode += "RRNCF  tempVarHigh,f\n";
        sendByteSourceCode += "DECFSZ  RESULT1,f\n";
        sendByteSourceCode += "GOTO  lcd_send_byte_dec\n";
        sendByteSourceCode += "MOVLW  0X0F\n";
        sendByteSourceCode += "ANDWF  tempVarHigh,w\n";
        sendByteSourceCode += "CALL  lcdSendNibble\n";
        sendByteSourceCode += "MOVLW  0X0F\n";
        sendByteSourceCode += "ANDWF  tempVarLow,w\n";
        sendByteSourceCode += "CALL  lcdSendNibble\n";
        sendByteSourceCode += "RETURN\n\n\n";

        return sendByteSourceCode;
    }

    /**
     * Expects the nibble in bits 0 to 3 of W. Each data line is cleared and then set only if its W
     * bit is set, and upper W bits are ignored. EN is then pulsed high for a 2 microsecond delay.
     */
    public String sendNibbleCode() {
        String sendNibbleSourceCode = "";
        sendNibbleSourceCode += "lcdSendNibble:\n";
        sendNibbleSourceCode += "BCF  LCD_DATA4\n";
        sendNibbleSourceCode += "BTFSC  WREG,0x00\n";
        sendNibbleSourceCode += "BSF  LCD_DATA4\n";
        sendNibbleSourceCode += "BCF  LCD_DATA5\n";
        sendNibbleSourceCode += "BTFSC  WREG,0x01\n";
        sendNibbleSourceCode += "BSF  LCD_DATA5\n";
        sendNibbleSourceCode += "BCF  LCD_DATA6\n";
        sendNibbleSourceCode += "BTFSC  WREG,0x02\n";
        sendNibbleSourceCode += "BSF  LCD_DATA6\n";
        sendNibbleSourceCode += "BCF  LCD_DATA7\n";
        sendNibbleSourceCode += "BTFSC  WREG,0x03\n";
        sendNibbleSourceCode += "BSF  LCD_DATA7\n";
        sendNibbleSourceCode += "NOP\n";
        sendNibbleSourceCode += "BSF  LCD_EN\n";


        DelayCodeGenerator gen = new DelayCodeGenerator();
        sendNibbleSourceCode += gen.buildDelayMicros(2);

        sendNibbleSourceCode += "BCF  LCD_EN\n";
        sendNibbleSourceCode += "RETURN\n\n\n";
        return sendNibbleSourceCode;
    }

    /**
     * Takes the byte in LCD_BYTE_SEND. 0x0A returns without sending anything. 0x08 is replaced by
     * the byte 0x10, sent with LCD_ADDRESS cleared. Any other value is sent with LCD_ADDRESS set
     * to 0xFF, so RS goes high.
     */
    public String putcCode() {
        String putcSourceCode = "";
        putcSourceCode += "lcdPutc:\n";
        putcSourceCode += "MOVLW  0x0A\n";
        putcSourceCode += "CPFSEQ  LCD_BYTE_SEND\n";
        putcSourceCode += "GOTO  lcdPutc_NEXT0\n";
        putcSourceCode += "RETURN\n";
        putcSourceCode += "lcdPutc_NEXT0:\n";
        putcSourceCode += "MOVLW  0X08\n";
        putcSourceCode += "CPFSEQ  LCD_BYTE_SEND\n";
        putcSourceCode += "GOTO  lcdPutc_NEXT1\n";
        putcSourceCode += "CLRF LCD_ADDRESS\n";
        putcSourceCode += "MOVLW 0X10\n";
        putcSourceCode += "MOVWF LCD_BYTE_SEND\n";
        putcSourceCode += "CALL  lcdSendByte\n";
        putcSourceCode += "RETURN\n";
        putcSourceCode += "lcdPutc_NEXT1:\n";
        // SETF makes LCD_ADDRESS non-zero, which lcdSendByte turns into RS high.
        putcSourceCode += "SETF LCD_ADDRESS\n";
        putcSourceCode += "CALL  lcdSendByte\n";
        putcSourceCode += "RETURN\n\n\n";
        return putcSourceCode;
    }

    /**
     * Expects LCD_X and LCD_Y to be set by the caller, since it first moves the cursor there.
     * After the busy poll, it reads one byte with RS high and returns it in W. RS is cleared
     * afterwards, and BCF leaves W unchanged.
     */
    public String getcCode() {
        String getcSourceCode = "";
        getcSourceCode += "lcdGetc:\n";
        getcSourceCode += "CALL  lcdGotoxy\n";
        getcSourceCode += "lcd_getcPool:\n";
        getcSourceCode += "CALL lcdReadByte\n";
        getcSourceCode += "BTFSC WREG,0x07\n";
        getcSourceCode += "GOTO lcd_getcPool\n";
        getcSourceCode += "BSF  LCD_RS\n";
        getcSourceCode += "CALL lcdReadByte\n";
        getcSourceCode += "BCF  LCD_RS\n";
        getcSourceCode += "RETURN\n\n\n";
        return getcSourceCode;
    }

    /**
     * After sending byte 1 with LCD_ADDRESS cleared, it waits 2000 microseconds.
     */
    public String clearCode() {
        String clearSourceCode = "";
        clearSourceCode += "lcdClear:\n";
        clearSourceCode += "CLRF LCD_ADDRESS\n";
        clearSourceCode += "MOVLW 0X01\n";
        clearSourceCode += "MOVWF LCD_BYTE_SEND\n";
        clearSourceCode += "CALL  lcdSendByte\n";
        DelayCodeGenerator gen = new DelayCodeGenerator();
        clearSourceCode += gen.buildDelayMicros(2000)+"\n";
        clearSourceCode += "RETURN\n\n\n";
        return clearSourceCode;
    }

    /**
     * Takes a 1-based LCD_X and an LCD_Y from 1 to 4. Any other LCD_Y falls through to the end
     * with RESULT1 keeping whatever it held before.
     */
    public String gotoxyCode() {
        String gotoxySourceCode = "";
        MacroRegistry.addPending("LCD_X");
        MacroRegistry.addPending("LCD_Y");

        gotoxySourceCode += "lcdGotoxy:\n";
        gotoxySourceCode += "GOTO LCD_TEST_LINE\n";
        // Each LCD_LINn label loads its row offset into RESULT1 and jumps to the common tail.
        gotoxySourceCode += "LCD_LIN1:\n";
        gotoxySourceCode += "MOVLW  0X00\n";
        gotoxySourceCode += "MOVWF  RESULT1\n";
        gotoxySourceCode += "GOTO LCD_END_TEST_LINE\n";
        gotoxySourceCode += "LCD_LIN2:\n";
        gotoxySourceCode += "MOVLW  0X40\n";
        gotoxySourceCode += "MOVWF  RESULT1\n";
        gotoxySourceCode += "GOTO LCD_END_TEST_LINE\n";
        gotoxySourceCode += "LCD_LIN3:\n";
        gotoxySourceCode += "MOVLW  0X14\n";
        gotoxySourceCode += "MOVWF  RESULT1\n";
        gotoxySourceCode += "GOTO LCD_END_TEST_LINE\n";
        gotoxySourceCode += "LCD_LIN4:\n";
        gotoxySourceCode += "MOVLW  0X54\n";
        gotoxySourceCode += "MOVWF  RESULT1\n";
        gotoxySourceCode += "GOTO LCD_END_TEST_LINE\n";
        // Each check subtracts the row number from LCD_Y into W and branches when the result is
        // zero.
        gotoxySourceCode += "LCD_TEST_LINE:\n";
        gotoxySourceCode += "CLRF  STATUS\n";
        gotoxySourceCode += "MOVLW  0X01\n";
        gotoxySourceCode += "SUBWF  LCD_Y,w\n";
        gotoxySourceCode += "BZ  LCD_LIN1\n";
        gotoxySourceCode += "MOVLW  0X02\n";
        gotoxySourceCode += "SUBWF  LCD_Y,w\n";
        gotoxySourceCode += "BZ  LCD_LIN2\n";
        gotoxySourceCode += "MOVLW  0X03\n";
        gotoxySourceCode += "SUBWF  LCD_Y,w\n";
        gotoxySourceCode += "BZ  LCD_LIN3\n";
        gotoxySourceCode += "MOVLW  0X04\n";
        gotoxySourceCode += "SUBWF  LCD_Y,w\n";
        gotoxySourceCode += "BZ  LCD_LIN4\n";
        gotoxySourceCode += "LCD_END_TEST_LINE:\n";
        // Example: LCD_Y=2 and LCD_X=3 give (3-1) + 0x40 + 0x80 = 0xC2. That byte is sent with
        // LCD_ADDRESS cleared.
        gotoxySourceCode += "DECF  LCD_X,w\n";
        gotoxySourceCode += "ADDWF  RESULT1,w\n";
        gotoxySourceCode += "ADDLW  0x80\n";
        gotoxySourceCode += "CLRF LCD_ADDRESS\n";
        gotoxySourceCode += "MOVWF LCD_BYTE_SEND\n";
        gotoxySourceCode += "CALL  lcdSendByte\n";
        gotoxySourceCode += "RETURN\n\n\n";

        return gotoxySourceCode;
    }

    /**
     * Turns printWhat into code that clears the screen and prints it from row 1, column 1. Each
     * variable name found in the text is replaced with code that prints that variable's value.
     * args supplies one %-separated type per value, and a type containing c prints the value as a
     * character.
     */
    public String generatePrint(String printWhat, String args, boolean unusedFlag) {
        String generatedCode = "";

        // The display geometry is read on every call from the static InitStepBlockView.lcdType
        // flag: true gives 16 by 2, false gives 20 columns and 80 cells.
        if(InitStepBlockView.lcdType) {
            maxPosition = 32;
            columns = 16;
        } else {
            maxPosition = 80;
            columns = 20;
        }

        String printWhatToUpper = printWhat.toUpperCase();

        // найдём в printWhat имена макросов, заменим их разделителем "////"
        // и запомним эти имена с окончанием 1

        List<String> numerics = new ArrayList<>();
        List<Integer> positions = new ArrayList<>();

        String printWhatReplaced = printWhat;
        int i = 0;
        // Each registered name loses its last character before matching, and gets 1 appended when
        // stored in numerics.
        for (String scan : MacroRegistry.getUsedNamesCopy()) {
            scan = scan.substring(0,  scan.length() - 1);
            // The test is against the upper-cased text. The next two lines then take the text
            // exactly as written at the first match, so replace and indexOf see the user's own
            // case.
            if(printWhatToUpper.contains(scan)) {
                int index = printWhatToUpper.indexOf(scan);
                scan = printWhat.substring(index, index + scan.length());
                printWhatReplaced = printWhatReplaced.replace(scan, "////");
                // A name already in numerics is skipped, so repeated matches of one name do not
                // add its occurrences twice.
                if(!numerics.contains(scan + "1")) {
                    // Values are put in the order they appear in the text, once per occurrence. i
                    // counts them, and each printed value uses up one.
                    for (int at = index; at >= 0; at = printWhat.indexOf(scan, at + scan.length())) {
                        numerics.add(MacroRegistry.textOrderSlot(positions, at), scan + "1");
                        i++;
                    }
                }
            }
        }

        // The negative limit keeps trailing empty pieces, so each value has a piece before it. An
        // empty printWhat gives one empty piece and prints nothing.
        String[] returns = printWhatReplaced.split("////", -1);
        // With a leading %, the first piece is empty. For example, "%d%c" gives ["", "d", "c"].
        // numericPosition is incremented before indexing, so the first value reads "d" and the
        // second reads "c".
        String[] argumentTypes = args.split("%");

        // The screen is cleared and the cursor put at (1,1), so the tracked position starts at 0
        // to match.
        generatedCode += "CALL  lcdClear \n";

        int position = 0;
        generatedCode += "MOVLW  1 \n";
        generatedCode += "MOVWF  LCD_X \n";
        generatedCode += "MOVLW  1 \n";
        generatedCode += "MOVWF  LCD_Y \n";
        generatedCode += "CALL  lcdGotoxy \n";
        int numericPosition = 0;

        // This branch prints every collected value back to back, using the same type lookup as the
        // main loop below.
        if(returns.length == 0) {
            while (i > 0) {
                i--;
                String value = numerics.get(numericPosition);
                numericPosition++;
                try {
                    // An index past the end of argumentTypes throws and lands in the catch, which
                    // prints the value as an integer.
                    if(argumentTypes.length != 0 && argumentTypes[numericPosition].contains("c")) {
                        generatedCode += "MOVFF  " + value + ",LCD_BYTE_SEND\n";
                        generatedCode += "CALL  lcdPutc\n";
                        continue;
                    } else {
                        generatedCode += "MOVFF  " + value + ",LCD_BYTE_SEND\n";
                        generatedCode += "MOVFF " + value + ",PIF_VALUE\n";
                        generatedCode += "CALL  " + lcdName + "printIntegerFormat\n";
                        printFormatUsed = true;
                        continue;
                    }
                } catch(ArrayIndexOutOfBoundsException exc) {
                    generatedCode += "MOVFF  " + value + ",LCD_BYTE_SEND\n";
                    generatedCode += "MOVFF " + value + ",PIF_VALUE\n";
                    generatedCode += "CALL  " + lcdName + "printIntegerFormat\n";
                    printFormatUsed = true;
                }


            }

            return generatedCode;
        }

        // The pieces alternate with values: after each piece, one value is printed while any
        // remain.
        for (String returnValue : returns) {
            for (char c : returnValue.toCharArray()) {
                // The move is emitted before the character, so a character that lands on a row
                // start goes to column 1 of the next row.
                generatedCode += gotoPositionCode(position);
                // The character goes out as its decimal code: 'A' becomes MOVLW 65.
                generatedCode += "MOVLW  " + (int) c + "\n";
                generatedCode += "MOVWF  LCD_BYTE_SEND\n";
                generatedCode += "CALL  lcdPutc\n";
                position++;


                // putc drops the newline, so the increment is undone and position jumps to the
                // next row start, where the next character triggers the move. Past the third row
                // it becomes maxPosition and printing stops.
                if (c == '\n') {
                    position--;
                    int position_overflow = wrapPosition(position);
                    position = position_overflow;
                }

                // After the last cell, the rest of the text and any remaining values are dropped.
                if (position >= maxPosition) {
                    return generatedCode;
                }
            }

            // проверка есть ли еще

            if (i > 0) {
                i--;
                String value = numerics.get(numericPosition);
                numericPosition++;
                // A value that starts on a row boundary is also moved to the new row first.
                generatedCode += gotoPositionCode(position);
                try {
                    // On this path the type lookup runs after the increment, so the nth value
                    // reads argumentTypes[n].
                    if (argumentTypes.length > 0 && argumentTypes[numericPosition].contains("c")) {
                        generatedCode += "MOVFF  " + value + ",LCD_BYTE_SEND\n";
                        generatedCode += "CALL  lcdPutc\n";
                    } else {
                        generatedCode += "MOVFF  " + value + ",LCD_BYTE_SEND\n";
                        generatedCode += "MOVFF " + value + ",PIF_VALUE\n";
                        generatedCode += "CALL  " + lcdName + "printIntegerFormat\n";
                        printFormatUsed = true;

                    }

                } catch (ArrayIndexOutOfBoundsException exc) {
                    generatedCode += "MOVFF  " + value + ",LCD_BYTE_SEND\n";
                    generatedCode += "MOVFF " + value + ",PIF_VALUE\n";
                    generatedCode += "CALL  " + lcdName + "printIntegerFormat\n";
                    printFormatUsed = true;

                }
                // The position advances 3 cells but never past the next row start. With 16
                // columns, 14 would become 17, which is capped at 16. From 16 it becomes 19,
                // because the next row start is 32.
                int nextRowStart = wrapPosition(position + 1);
                position += 3;
                if (position > nextRowStart) {
                    position = nextRowStart;
                }
                // A value that pushes position to maxPosition ends printing, even if text remains.
                if (position >= maxPosition) {
                    return generatedCode;
                }
            }
        }


        // Reached when every piece is printed before the screen fills. Values beyond the number of
        // pieces are not printed.
        return generatedCode;
    }

}
