/*
 * Holds PIC18 assembly source text for subroutines that add, subtract and multiply 8-bit values,
 * multiply 16-bit values and divide 16-bit values, each starting at its own label. Operands go in
 * the ARG1 and ARG2 low and high byte registers, and results come back in RESULT1 (lowest byte)
 * through RESULT4. The constructor hands these working register names, plus TEMPYY, IDXH and IDXL,
 * to MacroRegistry.addPending.
 */
package com.example.fastindustrialdevelopment.Util.math;

import com.example.fastindustrialdevelopment.IOBlockPart.assembly.MacroRegistry;

// Various math routines for a PIC.
public class PicMathRoutines {

    /**
     * RESULT2:RESULT1 receives the 9-bit sum, with STATUS bit 0 (carry) raising RESULT2 to 1; for
     * example, 200 + 100 gives RESULT1 = 44 and RESULT2 = 1. Carry is cleared before returning.
     */
    public static String addition8 =
                    "ADD8_8:\n" +
                    "CLRF RESULT1\n" +
                    "CLRF RESULT2\n" +
                    "MOVF ARG1L,W\n" +
                    "ADDWF ARG2L,W\n" +
                    "MOVWF RESULT1\n" +
                    "BTFSC STATUS,0x00\n" +
                    "INCF RESULT2,f\n" +
                    "BCF STATUS,0x00\n" +
                    "RETURN\n"
    ;

    /**
     * Computes ARG1L minus ARG2L. PIC carry is set when no borrow occurs, so RESULT2 becomes 1
     * only when ARG1L < ARG2L; for example, 5 - 10 gives RESULT1 = 251 and RESULT2 = 1.
     */
    public static String subtraction8 =
                    "SUB8_8:\n" +
                    "CLRF RESULT1\n" +
                    "CLRF RESULT2\n" +
                    "MOVF ARG2L,W\n" +
                    "SUBWF ARG1L,W\n" +
                    "MOVWF RESULT1\n" +
                    "BTFSS STATUS,0x00\n" +
                    "INCF RESULT2,f\n" +
                    "BCF STATUS,0x00\n" +
                    "RETURN\n"
    ;

    /**
     * The hardware multiplier leaves the 16-bit product in PRODH:PRODL; for example, 200 * 100 =
     * 20000 gives RESULT2 = 0x4E and RESULT1 = 0x20.
     */
    public static String multiply8 =
                    "MUL8_8:\n" +
                    "MOVF ARG1L, W\n" +
                    "MULWF ARG2L\n" +
                    "MOVFF PRODL, RESULT1\n" +
                    "MOVFF PRODH, RESULT2\n" +
                    "RETURN\n"
    ;

    /**
     * Builds the 32-bit product in RESULT4 to RESULT1 from four byte products: low by low at the
     * bottom, high by high at the top, and both cross products added at the second byte. ADDWFC
     * carries into RESULT3 and, after CLRF WREG, into RESULT4.
     */
    public static String multiply16 =
                     "MUL16_16:\n" +
                     "MOVF ARG1L, W\n" +
                     "MULWF ARG2L\n" +
                     "MOVFF PRODH, RESULT2\n" +
                     "MOVFF PRODL, RESULT1\n" +
                     "MOVF ARG1H, W\n" +
                     "MULWF ARG2H\n" +
                     "MOVFF PRODH, RESULT4\n" +
                     "MOVFF PRODL, RESULT3\n" +
                     "MOVF ARG1L, W\n" +
                     "MULWF ARG2H\n" +
                     "MOVF PRODL, W\n" +
                     "ADDWF RESULT2, F\n" +
                     "MOVF PRODH, W\n" +
                     "ADDWFC RESULT3, F\n" +
                     "CLRF WREG\n" +
                     "ADDWFC RESULT4, F\n" +
                     "MOVF ARG1H, W\n" +
                     "MULWF ARG2L\n" +
                     "MOVF PRODL, W\n" +
                     "ADDWF RESULT2, F\n" +
                     "MOVF PRODH, W\n" +
                     "ADDWFC RESULT3, F\n" +
                     "CLRF WREG\n" +
                     "ADDWFC RESULT4, F\n" +
                     "RETURN\n"
    ;

    /**
     * Divides ARG2 by ARG1 by shift and subtract, returning at once with results untouched if ARG1
     * is zero. The divisor is shifted left until its top bit is set, while IDX tracks the matching
     * quotient bit. Each pass subtracts the divisor from ARG2, then either adds IDX to RESULT when
     * no borrow occurs or restores ARG2 otherwise, and shifts both right until IDX's bit drops
     * into carry. ARG2 ends as the remainder: 100 / 7 leaves RESULT1 = 14 and ARG2L = 2.
     */
    public static String divide16 =
                    "DIV6_16:\n" +
                    "MOVF ARG1L,F\n" +
            "BTFSS  STATUS,Z\n" +
                    "GOTO  ZERO_TEST_SKIPPED\n" +
                    "MOVF ARG1H,F\n" +
                    "BTFSC STATUS,Z\n" +
                    "RETURN\n" +

                    "ZERO_TEST_SKIPPED:\n" +
                    "MOVLW   1\n" +
                    "MOVWF   IDXL\n" +
                    "CLRF    IDXH\n" +
                    "CLRF    RESULT1\n" +
                    "CLRF    RESULT2\n" +
                    "\n" +
                    "SHIFT_IT16:\n" +
                    "BTFSC   ARG1H,7\n" +
                    "GOTO   DIVU16LOOP\n" +
                    "BCF     STATUS,C\n" +
                    "RLCF     IDXL,F\n" +
                    "RLCF     IDXH,F\n" +
                    "BCF     STATUS,C\n" +
                    "RLCF     ARG1L,F\n" +
                    "RLCF     ARG1H,F\n" +
                    "GOTO    SHIFT_IT16\n" +
                    "\n" +
                    "DIVU16LOOP:\n" +
                    "CALL    SUB16\n" +
                    "BTFSC   STATUS,C\n" +
                    "GOTO    COUNTX\n" +
                    "CALL    ADD16BIS\n" +
                    "GOTO    FINALX\n" +
                    "COUNTX:\n" +
                    "MOVF    IDXL,W\n" +
                    "ADDWF   RESULT1,F\n" +
                    "BTFSC   STATUS,C\n" +
                    "INCF    RESULT2,F\n" +

                    "MOVF    IDXH,W\n" +
                    "ADDWF   RESULT2,F\n" +
                    "FINALX:\n" +
                    "BCF     STATUS,C\n" +
                    "RRCF     ARG1H,F\n" +
                    "RRCF     ARG1L,F\n" +
                    "BCF     STATUS,C\n" +
                    "RRCF     IDXH,F\n" +
                    "RRCF     IDXL,F\n" +
                    "BTFSS   STATUS,C\n" +
                    "GOTO    DIVU16LOOP\n" +
                    "RETURN\n" +

                    "SUB16:\n" +
                    "MOVF    ARG1H,W\n" +
                    "MOVWF   TEMPYY\n" +
                    "MOVF    ARG1L,W\n" +
                    "SUBWF   ARG2L,F\n" +
                    "MOVF    TEMPYY,W\n" +
                    "SUBWFB  ARG2H,F\n" +
                    "RETURN\n" +
                    "\n" +
                    "ADD16BIS:\n" +
                    "MOVF    ARG1L,W\n" +
                    "ADDWF   ARG2L,F\n" +
                    "BTFSC   STATUS,C\n" +
                    "INCF    ARG2H,F\n" +
                    "MOVF    ARG1H,W\n" +
                    "ADDWF   ARG2H,F\n" +
                    "RETURN\n"
    ;


    /**
     * Registers the eleven working register names the routines use; STATUS, PRODL, PRODH and WREG
     * are not among them.
     */
    public PicMathRoutines(){
        MacroRegistry.addPending("ARG1L");
        MacroRegistry.addPending("ARG1H");
        MacroRegistry.addPending("ARG2L");
        MacroRegistry.addPending("ARG2H");
        MacroRegistry.addPending("RESULT1");
        MacroRegistry.addPending("RESULT2");
        MacroRegistry.addPending("RESULT3");
        MacroRegistry.addPending("RESULT4");
        MacroRegistry.addPending("TEMPYY");
        MacroRegistry.addPending("IDXH");
        MacroRegistry.addPending("IDXL");
    }
}
