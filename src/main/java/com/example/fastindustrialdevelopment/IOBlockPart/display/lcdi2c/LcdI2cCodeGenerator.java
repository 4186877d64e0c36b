package com.example.fastindustrialdevelopment.IOBlockPart.display.lcdi2c;

import com.example.fastindustrialdevelopment.IOBlockPart.assembly.MacroRegistry;
import com.example.fastindustrialdevelopment.IOBlockPart.blockui.InitStepBlockView;
import com.example.fastindustrialdevelopment.IOBlockPart.printing.IntegerFormatPrinter;
import com.example.fastindustrialdevelopment.IOBlockPart.timing.DelayCodeGenerator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Generates assembly code for controlling an I2C-based LCD display.
 * <p>
 * This class builds all necessary assembly routines for communicating with an I2C LCD module,
 * including initialization, sending commands and data, clearing the screen, moving the cursor, and printing formatted strings.
 * It supports both 16x2 and 20x4 LCD types and integrates with the project's macro and delay utilities.
 */
public class LcdI2cCodeGenerator {
    /**
     * Indicates whether the integer formatting printer routine is used in the program.
     */
    public static boolean usesPrintInteger = false;
    // Number of columns and maximum number of characters for the LCD display
    private int columns = 16;
    private int maxChars = 32;
    // Prefix for all generated labels
    private String labelPrefix = "LCD_I2C_";
    /**
     * Maps a position to the first cell of the next row. A position already on a row start stays
     * there (16 gives 16 with 16 columns), and anything past the third row goes to 0.
     */
    private int nextLineStart(int currentPos) {
        if (currentPos <= columns) return columns; // do 1. línea
        if (currentPos <= columns * 2) return columns * 2; // do 2. línea
        if (currentPos <= columns * 3) return columns * 3; // do 3. línea
        return 0; // volver na začiatok
    }

    /**
     * Generates assembly code to move the LCD cursor to the start of the next row
     * when the given position is at a row boundary.
     * <p>
     * @param pos The current character position on the display.
     * @return Assembly code string to move the cursor, or an empty string.
     */
    private String gotoPosition(int pos) {
        String add = "";
        if(pos == columns){// start of row 2
            add += "MOVLW  1 \n";
            add += "MOVWF  LCD_X \n";
            add += "MOVLW  2 \n";
            add += "MOVWF  LCD_Y \n";
            // The label is spelled out instead of using labelPrefix, so it must change together
            // with labelPrefix.
            add += "CALL  LCD_I2C_Gotoxy \n";
        }
        else if(pos == columns * 2){// start of row 3
            add += "MOVLW  1 \n";
            add += "MOVWF  LCD_X \n";
            add += "MOVLW  3 \n";
            add += "MOVWF  LCD_Y \n";
            add += "CALL  LCD_I2C_Gotoxy \n";
        }
        else if(pos == columns * 3){// start of row 4
            add += "MOVLW  1 \n";
            add += "MOVWF  LCD_X \n";
            add += "MOVLW  4 \n";
            add += "MOVWF  LCD_Y \n";
            add += "CALL  LCD_I2C_Gotoxy \n";
        }
        return add;
    }
    /**
     * Builds the complete assembly program for the I2C LCD, including all routines.
     * <p>
     * @return The assembly code for all I2C LCD routines.
     */
    public String buildProgram(){
        String add = "";

        add += sendNibbleRoutine();
        add += sendByteRoutine();
        add += initRoutine();
        add += gotoRoutine();
        add += putcRoutine();
        add += clearDisplay();
        add += writeRoutine();
        // buildText sets usesPrintInteger and nothing here clears it, so the integer routine is
        // included only if text was built before this call.
        if(usesPrintInteger)
            add += new IntegerFormatPrinter().printIntegerFormat(labelPrefix ,labelPrefix + "Putc","LCD_BYTE_SEND");
        return add;
    }
    /**
     * Generates the assembly routine for clearing the LCD display.
     *
     * @return The assembly code for the clear display routine.
     */
    public String clearDisplay(){
        String add = "";
        add += labelPrefix + "Clear:\n";
        add += "CLRF LCD_ADDRESS\n";
        add += "MOVLW 0X01\n";
        add += "MOVWF LCD_BYTE_SEND\n";
        add += "CALL  " + labelPrefix + "SendByte\n";
        // Clear takes longer than other commands, hence the wait.
        add +=  new DelayCodeGenerator().buildDelayMillis(2.0) + "\n";
        add += "RETURN\n\n\n";
        return add;
    }

    /**
     * Builds the #DEFINE directives for I2C LCD pin and special bit assignments.
     * <p>
     * @param defines Map containing pin assignments (e.g., SDA, SCL).
     * @return Assembly code with #DEFINE lines for I2C LCD configuration.
     */
    public String buildDefines(HashMap<String, String>defines) {
        String add = "";
        // Define SDA and SCL pins
        add += "#DEFINE I2CLCD_SDA_PIN " + defines.get("SDA") + "\n";
        add += "#DEFINE I2CLCD_SCL_PIN " + defines.get("SCL") + "\n";
        // Define SDA and SCL tris bits
        add += "#DEFINE I2CLCD_SDA_TRIS " + defines.get("SDA") + "_TRIS" + "\n";
        add += "#DEFINE I2CLCD_SCL_TRIS " + defines.get("SCL") + "_TRIS" + "\n";
        // Define LCD control bits
        add +="#DEFINE I2C_LCD_RS 0X00\n";
        add +="#DEFINE I2C_LCD_RW 0X01\n";
        add +="#DEFINE I2C_LCD_EN 0X02\n";
        add +="#DEFINE I2C_LCD_LED 0X03\n";
        return add;
    }
    /**
     * Generates the assembly routine for moving the LCD cursor to a specific position.
     * <p>
     * @return The assembly code for the gotoxy routine.
     */
    public String gotoRoutine(){
        String add = "";
        MacroRegistry.addPending("LCD_X");
        MacroRegistry.addPending("LCD_Y");
        add += labelPrefix + "Gotoxy:\n";
        // The row-offset blocks sit before the test so each BZ can branch to them; entry jumps
        // over them.
        add += "GOTO " + labelPrefix + "TEST_LINE\n";
        add += labelPrefix + "LIN1:\n";
        add += "MOVLW  0X00\n";
        add += "MOVWF  RESULT1\n";
        add += "GOTO " + labelPrefix + "END_TEST_LINE\n";
        add += labelPrefix + "LIN2:\n";
        add += "MOVLW  0X40\n";
        add += "MOVWF  RESULT1\n";
        add += "GOTO " + labelPrefix + "END_TEST_LINE\n";
        add += labelPrefix + "LIN3:\n";
        add += "MOVLW  0X14\n";
        add += "MOVWF  RESULT1\n";
        add += "GOTO " + labelPrefix + "END_TEST_LINE\n";
        add += labelPrefix + "LIN4:\n";
        add += "MOVLW  0X54\n";
        add += "MOVWF  RESULT1\n";
        add += "GOTO " + labelPrefix + "END_TEST_LINE\n";
        add += labelPrefix + "TEST_LINE:\n";
        add += "CLRF  STATUS\n";
        add += "MOVLW  0X01\n";
        add += "SUBWF  " + "LCD_Y,w\n";
        add += "BZ  " + labelPrefix + "LIN1\n";
        add += "MOVLW  0X02\n";
        add += "SUBWF  " + "LCD_Y,w\n";
        add += "BZ  " + labelPrefix +"LIN2\n";
        add += "MOVLW  0X03\n";
        add += "SUBWF  " + "LCD_Y,w\n";
        add += "BZ  " + labelPrefix +"LIN3\n";
        add += "MOVLW  0X04\n";
        add += "SUBWF  " + "LCD_Y,w\n";
        add += "BZ  " + labelPrefix +"LIN4\n";
        add += labelPrefix + "END_TEST_LINE:\n";
        // LCD_X is 1-based. The address is plus the row offset, with bit 7 set for the
        // set-address command. For example, X=3, Y=2 gives 2 + 0x40 + 0x80 = 0xC2. An LCD_Y
        // outside 1..4 leaves RESULT1 as it was.
        add += "DECF  " + "LCD_X,w\n";
        add += "ADDWF  RESULT1,w\n";
        add += "ADDLW  0x80\n";
        add += "CLRF LCD_ADDRESS\n";
        add += "MOVWF LCD_BYTE_SEND\n";
        add += "CALL  " + labelPrefix + "SendByte\n";
        add += "RETURN\n\n\n";
        return add;
    }
    /**
     * Generates the assembly routine for writing data to the I2C LCD.
     * <p>
     * @return The assembly code for the write routine.
     */
    public String writeRoutine(){
        MacroRegistry.addPending("I2C_LCD_ADDRESS");
        MacroRegistry.addPending("byte_num");
        String add = "";
        add += labelPrefix + "WRITE:\n";
        add += "bcf I2CLCD_SDA_TRIS\n";
        add += "bcf I2CLCD_SCL_TRIS\n";
        add += "\n//start condition\n";
        add += "movlw 8\n";
        add += "movwf byte_num\n";
        // The address byte is shifted out MSB first; its lowest bit is 0, the I2C write bit.
        add += "movlw 0x4E\n";
        add += "movwf I2C_LCD_ADDRESS\n";
        // Start condition: SDA falls before SCL, with both lines set as outputs.
        add += "bcf I2CLCD_SDA_PIN\n";
        add += "bcf I2CLCD_SCL_PIN\n";
        add += new DelayCodeGenerator().buildDelayMicros(10.0);
        add += "\nI2C_LCD_send_address:\n";
        add += "btfss I2C_LCD_ADDRESS, 7\n";
        add += "goto I2C_LCD_address_low_bit\n";
        add += "I2C_LCD_address_high_bit:\n";
        add += "bsf I2CLCD_SDA_PIN//high\n";
        add += "goto I2C_LCD_address_sendByte_next_step\n";
        add += "I2C_LCD_address_low_bit:\n";
        add += "bcf I2CLCD_SDA_PIN//low\n";
        add += "I2C_LCD_address_sendByte_next_step:\n";
        add += "bsf I2CLCD_SCL_PIN//high\n";
        add += "bcf I2CLCD_SCL_PIN//low\n";
        add += "RLCF I2C_LCD_ADDRESS,f\n";
        add += "DECFSZ byte_num,f\n";
        add += "goto I2C_LCD_send_address\n";
        // The ninth clock is given with SDA driven low; the device's acknowledge is not read.
        add += "\n//Acknowlege 9th bit\n";
        add += "bcf I2CLCD_SDA_PIN\n";
        add += "bsf I2CLCD_SCL_PIN\n";
        add += "bcf I2CLCD_SCL_PIN\n";

        add += "//start condition\n";
        // byte_num is reloaded because the first loop left it at zero.
        add += "movlw 8\n";
        add += "movwf byte_num\n";
        add += new DelayCodeGenerator().buildDelayMicros(10.0);

        add += "\nI2C_LCD_send_data:\n";
        add += "btfss I2C_LCD_BUFFER, 7\n";
        add += "goto I2C_LCD_data_low_bit\n";
        add += "I2C_LCD_data_high_bit:\n";
        add += "bsf I2CLCD_SDA_PIN//high\n";
        add += "goto I2C_LCD_data_sendByte_next_step\n";
        add += "I2C_LCD_data_low_bit:\n";
        add += "bcf I2CLCD_SDA_PIN//low\n";
        add += "I2C_LCD_data_sendByte_next_step:\n";
        add += "bsf I2CLCD_SCL_PIN//high\n";
        add += "bcf I2CLCD_SCL_PIN//low\n";
        add += "RLCF I2C_LCD_BUFFER,f\n";
        add += "DECFSZ byte_num,f\n";
        add += "goto I2C_LCD_send_data\n";

        add += "//Acknowlege 9th bit\n";
        add += "bcf I2CLCD_SDA_PIN//not ack\n";
        add += "bsf I2CLCD_SCL_PIN\n";
        add += "bcf I2CLCD_SCL_PIN\n";

        // SDA must be low before the stop condition, where SDA rises while SCL is high.
        add += "bcf I2CLCD_SDA_PIN\n";

        add += "//stop condition\n";
        add += "bsf I2CLCD_SCL_PIN\n";
        add += "bsf I2CLCD_SDA_PIN\n";
        add += "RETURN\n\n";
        return add;
    }
    /**
     * Generates the assembly routine for initializing the I2C LCD.
     * <p>
     * @return The assembly code for the LCD initialization routine.
     */
    public String initRoutine(){
        String add = "";
        add += labelPrefix + "Init:\n";
        add += "BCF  I2CLCD_SDA_TRIS\n";
        add += "BCF  I2CLCD_SCL_TRIS\n";
        // Two frames of 0 drive all expander outputs low, EN included, before the 4-bit setup.
        add += "CLRF I2C_LCD_BUFFER\n";
        add += "CALL  " + labelPrefix + "WRITE\n";
        add += "CLRF I2C_LCD_BUFFER\n";
        add += "CALL  " + labelPrefix + "WRITE\n";
        add += new DelayCodeGenerator().buildDelayMillis(15.0) + "\n";
        // The HD44780 4-bit entry: 0x3 three times, then 0x2. These go through SendNibble
        // directly, with RS left low from the cleared buffer.
        add += "MOVLW 0x03\n";
        add += "CALL  " + labelPrefix + "SendNibble\n";
        add += new DelayCodeGenerator().buildDelayMillis(5.0) + "\n";
        add += "MOVLW 0x03\n";
        add += "CALL  " + labelPrefix + "SendNibble\n";
        add += new DelayCodeGenerator().buildDelayMillis(5.0) + "\n";
        add += "MOVLW 0x03\n";
        add += "CALL  " + labelPrefix + "SendNibble\n";
        add += new DelayCodeGenerator().buildDelayMillis(5.0) + "\n";
        add += "MOVLW 0x02\n";
        add += "CALL  " + labelPrefix + "SendNibble\n";
        add += new DelayCodeGenerator().buildDelayMillis(5.0) + "\n";
        // From here on, full command bytes: 0x28 sets 4-bit mode with two lines, 0x0C turns the
        // display on with the cursor off, 0x01 clears, and 0x06 makes the address increment.
        add += "CLRF LCD_ADDRESS\n";
        add += "MOVLW 0X28\n";
        add += "MOVWF LCD_BYTE_SEND\n";
        add += "CALL  " + labelPrefix + "SendByte\n";
        add += "MOVLW 0xc\n";
        add += "MOVWF LCD_BYTE_SEND\n";
        add += "CALL  " + labelPrefix + "SendByte\n";
        add += "MOVLW 1\n";
        add += "MOVWF LCD_BYTE_SEND\n";
        add += "CALL  " + labelPrefix + "SendByte\n";
        add += "MOVLW 6\n";
        add += "MOVWF LCD_BYTE_SEND\n";
        add += "CALL  " + labelPrefix + "SendByte\n";
        add += "RETURN\n\n\n";
        return add;
    }
    /**
     * Generates the assembly routine for sending a single character to the I2C LCD.
     * <p>
     * @return The assembly code for the putchar routine.
     */
    public String putcRoutine(){
        String add = "";
        add += labelPrefix + "Putc:\n";
        // A line feed is dropped; buildText moves the cursor itself.
        add += "MOVLW  0x0A\n";
        add += "CPFSEQ  " + "LCD_BYTE_SEND\n";
        add += "GOTO  " + labelPrefix + "Putc_NEXT0\n";
        add += "RETURN\n";
        add += labelPrefix + "Putc_NEXT0:\n";
        // A backspace becomes command 0x10, which moves the cursor one cell left.
        add += "MOVLW  0X08\n";
        add += "CPFSEQ  " + "LCD_BYTE_SEND\n";
        add += "GOTO  " + labelPrefix + "Putc_NEXT1\n";
        add += "CLRF LCD_ADDRESS\n";
        add += "MOVLW 0X10\n";
        add += "MOVWF LCD_BYTE_SEND\n";
        add += "CALL  " + labelPrefix + "SendByte\n";
        add += "RETURN\n";
        add += labelPrefix + "Putc_NEXT1:\n";
        // Any other byte goes out as data with RS high.
        add += "SETF LCD_ADDRESS\n";
        add += "CALL  " + labelPrefix + "SendByte\n";
        add += "RETURN\n\n\n";
        return add;
    }
    /**
     * Generates the assembly routine for sending a byte to the I2C LCD.
     * <p>
     * @return The assembly code for the sendByte routine.
     */
    public String sendByteRoutine(){

        MacroRegistry.addPending("LCD_ADDRESS");
        MacroRegistry.addPending("LCD_BYTE_SEND");
        MacroRegistry.addPending("I2C_LCD_BUFFER");

        MacroRegistry.addPending("tempVarLow");
        MacroRegistry.addPending("tempVarHigh");
        String add = "";
        add += labelPrefix + "SendByte:\n";
        add += "CLRF I2C_LCD_BUFFER\n";
        add += new DelayCodeGenerator().buildDelayMillis(500.0) + "\n";
        add += "BCF I2C_LCD_BUFFER,I2C_LCD_RS\n";
        // An LCD_ADDRESS of zero sends a command (RS low); any non-zero value sends character
        // data.
        add += "TSTFSZ  " + "LCD_ADDRESS\n";
        add += "BSF I2C_LCD_BUFFER,I2C_LCD_RS\n";
        add += "BCF I2C_LCD_BUFFER,I2C_LCD_RW\n";
        add += "BCF I2C_LCD_BUFFER,I2C_LCD_EN\n";
        // Four RRNCF rotations swap the nibbles of tempVarHigh, so after masking it holds the high
        // nibble, which is sent first. For 0x28, the high nibble is 0x2 and the low nibble is 0x8.
        add += "MOVLW  0X04\n";
        add += "MOVWF  " + "RESULT1\n";
        add += "MOVFF  " +  "LCD_BYTE_SEND,tempVarHigh\n";
        add += "MOVFF  " + "LCD_BYTE_SEND,tempVarLow\n";
        add += labelPrefix + "send_byte_dec:\n";
        add += "RRNCF  tempVarHigh,f\n";
        add += "DECFSZ  " + "RESULT1,f\n";
        add += "BRA  " + labelPrefix + "send_byte_dec\n";
        add += "MOVLW  0X0F\n";
        add += "ANDWF  tempVarHigh,w\n";
        add += "CALL  " + labelPrefix + "SendNibble\n";
        add += "MOVLW  0X0F\n";
        add += "ANDWF  tempVarLow,w\n";
        add += "CALL  " + labelPrefix + "SendNibble\n";
        add += "RETURN\n\n\n";
        return add;
    }
    /**
     *  Generates the assembly routine for sending a nibble (4 bits) to the I2C LCD.
     * @return The assembly code for the sendNibble routine.
     */
    public String sendNibbleRoutine(){
        MacroRegistry.addPending("I2C_LCD_BUFFER");
        MacroRegistry.addPending("I2C_LCD_BUFFER2");
        String add = "";
        add += labelPrefix + "SendNibble:\n";
        MacroRegistry.addPending("buffer");
        // The nibble arrives in the low four bits of W and moves to the high four bits, the data
        // lines. The low four bits of the buffer hold RS, RW, EN and the backlight bit. ADDWF acts
        // as an OR only while both high nibbles are zero.
        add += "SWAPF  WREG,w\n";
        add += "ADDWF  I2C_LCD_BUFFER,w\n";
        add += "MOVWF  I2C_LCD_BUFFER\n";
        add += "MOVWF  I2C_LCD_BUFFER2\n";
        // The nibble is sent once with EN high and then again with EN low; the display latches it
        // on that falling edge.
        add += "BSF I2C_LCD_BUFFER,I2C_LCD_EN\n";
        add += "BSF I2C_LCD_BUFFER2,I2C_LCD_LED\n";
        add += "CALL  " + labelPrefix + "WRITE\n";
        add += new DelayCodeGenerator().buildDelayMicros(2.0);
        add += "MOVFF  I2C_LCD_BUFFER2,I2C_LCD_BUFFER\n";
        add += "BCF I2C_LCD_BUFFER,I2C_LCD_EN\n";
        add += "CALL  " + labelPrefix + "WRITE\n";
        // WRITE rotates I2C_LCD_BUFFER through carry while shifting it out, so the frame is
        // reloaded from the copy after each call instead of being reused.
        add += "MOVFF  I2C_LCD_BUFFER2,I2C_LCD_BUFFER\n";

        // Clearing the high nibble restores the precondition of the ADDWF above for the next call,
        // while the control bits stay.
        add += "MOVLW  0X0F\n";
        add += "ANDWF  I2C_LCD_BUFFER,f\n";
        add += "RETURN\n\n\n";
        return add;
    }
    /**
     * Generates assembly code to print a formatted string to the I2C LCD.
     * <p>
     * This method processes the input string, cuts out the macro names it contains,
     * and emits code to display the text, integers, or characters on the LCD.
     * <p>
     * @param str The formatted string to print.
     * @param macros The %-separated format information for the macros.
     * @param usesInt Not used.
     * @return The assembly code for displaying the text.
     */
    public String buildText(String str,String macros, boolean usesInt){
        // true selects 16x2 and false selects 20x4. nextLineStart and gotoPosition read the fields
        // set here, so they depend on this call. On 16x2, pos reaches maxChars before rows 3 and 4
        // are ever addressed.
        if(InitStepBlockView.lcdI2cType) {
            maxChars = 32;
            columns = 16;
        }
        else{
            maxChars = 80;
            columns = 20;
        }
        String [] splitMst;
        String out = "";

        String mStr = str.toUpperCase();
        List<String> mMacros = new ArrayList<String>();
        List<Integer> mIdx = new ArrayList<Integer>();
        int macroCnt = 0;
        // macro names are taken from the original text, the separators go into a copy
        String replaced = str;
        for(String m: MacroRegistry.getUsedNamesCopy()){
            // The last character of each registered name is dropped for matching, and a "1" is
            // appended to form the register that is read. A name of length zero throws here.
            m = m.substring(0, m.length() - 1);
            // Matching is case-insensitive. The name is cut from the original text at its first
            // occurrence, and every occurrence with that exact spelling is replaced. Each name is
            // listed once per occurrence, in the order of the text.
            if(mStr.contains(m)){
                int idx = mStr.indexOf(m);
                String onlyMacro = str.substring(idx,idx + m.length());
                replaced = replaced.replace(onlyMacro,"////");
                if(!mMacros.contains(onlyMacro + "1")){
                    for(; idx >= 0; idx = str.indexOf(onlyMacro, idx + onlyMacro.length())){
                        mMacros.add(MacroRegistry.textOrderSlot(mIdx, idx),onlyMacro + "1");
                        macroCnt++;
                    }
                }
            }
        }
        // The negative limit keeps trailing empty strings, so each macro has a piece before it. A
        // literal "////" in the text also splits it.
        splitMst = replaced.split("////", -1);

        String [] macroType = macros.split("%");
        //vycistime lcd za posledna
        out += "CALL  " + labelPrefix + "Clear \n";
        out += "MOVLW  1 \n";
        out += "MOVWF  LCD_X \n";
        out += "MOVLW  1 \n";
        out += "MOVWF  LCD_Y \n";
        out += "CALL  " + labelPrefix + "Gotoxy \n";
        //ak je v buffri iba makro napisemho tak ho precitame
        if(splitMst.length == 0){
            // Only macros: they are printed back to back with no cursor moves and no position
            // count.
            int myCnt = 0;
            for (; macroCnt > 0; macroCnt--){
                String m = mMacros.get(myCnt);
                myCnt++;
                try{
                    if (macroType.length != 0) {
                        // Same indexing as the text branch: macroType[1] belongs to the first
                        // macro.
                        if ((macroType[myCnt]).contains("c")) {
                            out += "MOVFF  " + m + ",LCD_BYTE_SEND\n";
                            out += "CALL  " + labelPrefix + "Putc\n";
                        } else {//je to cislo
                            out += "MOVFF  " + m + ",LCD_BYTE_SEND\n";
                            out += "MOVFF " + m + ",PIF_VALUE\n";
                            out += "CALL  " + labelPrefix + "printIntegerFormat\n";
                            usesPrintInteger = true;
                        }
                    } else {//je to cislo
                        out += "MOVFF  " + m + ",LCD_BYTE_SEND\n";
                        out += "MOVFF " + m + ",PIF_VALUE\n";
                        out += "CALL  " + labelPrefix + "printIntegerFormat\n";
                        usesPrintInteger = true;
                    }
                } catch(ArrayIndexOutOfBoundsException ignored){
                    out += "MOVFF  " + m + ",LCD_BYTE_SEND\n";
                    out += "MOVFF " + m + ",PIF_VALUE\n";
                    out += "CALL  " + labelPrefix + "printIntegerFormat\n";
                    usesPrintInteger = true;
                }
            }
        }
        else{
            int pos = 0;
            int myCnt = 0;
            for(int i = 0, splitMstLength = splitMst.length; i < splitMstLength; i++){
                String s = splitMst[i];
                for (char ch : s.toCharArray()) {
                    // Row changes are issued explicitly whenever pos reaches an exact multiple of
                    // columns.
                    out += gotoPosition(pos);
                    out += "MOVLW  " + (int) (ch) + "\n";
                    out += "MOVWF  LCD_BYTE_SEND\n";
                    out += "CALL  " + labelPrefix + "Putc\n";
                    pos++;
                    //ak je to koniec riadku
                    if((int)ch == 10){
                        // Putc sends nothing for 0x0A, so the increment is undone before jumping.
                        // With 16 columns, a newline at pos 5 gives 16, and the next character
                        // emits a move to row 2.
                        pos--;
                        pos = nextLineStart(pos);
                    }
                    if(pos >= maxChars)
                        return out;
                }
                if(macroCnt > 0){
                    macroCnt--;
                    String m = mMacros.get(myCnt);
                    myCnt++;
                    out += gotoPosition(pos);
                    try{
                        if(macroType.length > 0){
                            // macroType comes from a %-split, so index 0 holds the text before the
                            // first %, and myCnt, already incremented, points at the current
                            // macro's format. "%c%d" gives "", "c", "d". A missing entry lands in
                            // the catch and is printed as an integer.
                            if((macroType[myCnt]).contains("c")){
                                out += "MOVFF  " + m + ",LCD_BYTE_SEND\n";
                                out += "CALL  " + labelPrefix + "Putc\n";
                            }
                            else{//je to cislo
                                out += "MOVFF  " + m + ",LCD_BYTE_SEND\n";
                                out += "MOVFF " + m + ",PIF_VALUE\n";
                                out += "CALL  " + labelPrefix + "printIntegerFormat\n";
                                usesPrintInteger = true;
                            }
                        }
                        else{//je to cislo
                            out += "MOVFF  " + m + ",LCD_BYTE_SEND\n";
                            out += "MOVFF " + m + ",PIF_VALUE\n";
                            out += "CALL  " + labelPrefix + "printIntegerFormat\n";
                            usesPrintInteger = true;
                        }
                    } catch(ArrayIndexOutOfBoundsException ignored){//je to cislo
                        out += "MOVFF  " + m + ",LCD_BYTE_SEND\n";
                        out += "MOVFF " + m + ",PIF_VALUE\n";
                        out += "CALL  " + labelPrefix + "printIntegerFormat\n";
                        usesPrintInteger = true;
                    }
                    // A value counts as three display cells, whatever its type.
                    pos += 3;
                    if(pos >= maxChars){
                        return out;
                    }
                }
            }
        }
        return out;
    }
}
