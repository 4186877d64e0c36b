/*
 * Builds PIC-style assembly text for timing: a static block of nested countdown delay routines, a
 * routine that waits on the RTCC seconds register, and a BCD-to-decimal helper that the wait
 * routine calls. Both methods register the variable names their code uses with MacroRegistry
 * before returning text, so the caller must emit Time_BcdToDec alongside RTCC_DELAY_SECOND and
 * declare the pending names.
 */
package com.example.fastindustrialdevelopment.IOBlockPart.assembly2;

import com.example.fastindustrialdevelopment.IOBlockPart.assembly.MacroRegistry;

public class RtccTimeCode {

    /**
     * Each routine takes its count in W: delay1 counts AN1 down once, delay2 runs a 255-count AN1
     * loop for each step of AN2, and delay3 adds a third level on AN3, so each level multiplies
     * the delay by about 255.
     */
    public  static  String delayRoutines="delay1:\n" +
            "movwf AN1\ndelay1_t1:\n" +
            "decfsz AN1,f\n" +
            "goto delay1_t1\n" +
            "return\n\n" +

            "delay2:\n" +
            "movwf AN2\n" +
            "loop2_delay2:\n" +
            "movlw 255\n" +
            "movwf AN1\n" +
            "loop1_delay2:\n" +
            "decfsz AN1,f\n" +
            "goto loop1_delay2\n" +
            "decfsz AN2,f\n" +
            "goto loop2_delay2\n" +
            "return\n\n" +

            "delay3:\n" +
            "movwf AN3\n" +
            "loop1_delay3: \n" +
            "movlw 255\n" +
            "movwf AN2\n" +
            "loop2_delay3: \n" +
            "movlw 255\n" +
            "movwf AN1\n" +
            "loop3_delay3:\n" +
            "decfsz AN1,f\n" +
            "goto loop3_delay3\n" +
            "decfsz AN2,f\n" +
            "goto loop2_delay3\n" +
            "decfsz AN3,f\n" +
            "goto loop1_delay3\n" +
            "return\n" ;

    public String rtccReadCode()
    {
        MacroRegistry.addPending("mTimeSeconde");
        MacroRegistry.addPending("newTimeSeconde");
        MacroRegistry.addPending("timeTemp");

        String code="";
        code+="RTCC_DELAY_SECOND:\n";
        //Hour minute
       code+="//RTCVALH AND RTCVALL\n";
       code+="//REGISTER remapped to seconde and minute\n\n";
       code+="MOVLB    0x0F//Bank select\n";
       code+="BCF   RTCCFG,RTCPTR0 \n";
       code+="BCF   RTCCFG,RTCPTR1 \n";
         //seconde read initial
       code+="//get RTC seconde value\n";
       code+="MOVFF  RTCVALL,bcd\n";//save minute and seconde value
       code+="CALL  Time_BcdToDec \n";
       code+="MOVFF  bcd, mTimeSeconde\n";//save seconde

       // Polls until the seconds elapsed since the first read equal timeTemp. For example, if the
       // start is 58 and the current value is 3, then 3-58 borrows and gives 201, and adding 60
       // wraps to 5.
       code+="RTCC_READ:\n";
       code+="MOVFF  RTCVALL,bcd\n";//save minute and seconde value
       code+="CALL  Time_BcdToDec \n";
        code+="MOVFF  bcd, newTimeSeconde\n";//save seconde

       code+="MOVF  mTimeSeconde,w \n";//read seconde value
       code+="SUBWF  newTimeSeconde,w \n";
       code+="BTFSS  STATUS,0 \n";//borrow: minute boundary crossed
       code+="ADDLW  60 \n";//add one minute of seconds
       code+="CLRF  STATUS\n";
       code+="SUBWF  timeTemp,w \n";
       code+="BNZ  RTCC_READ\n";
       code+="RETURN\n";
        return code;
    }
    public String bcdToDecCode()
    {
        String code="";
        code+="Time_BcdToDec:\n";
        MacroRegistry.addPending("bcd");
        MacroRegistry.addPending("m_bcd");
        MacroRegistry.addPending("m_bcd");
        // For example, bcd 0x47 leaves 4 in m_bcd after the four shifts and 7 in bcd after the
        // mask, and 4*10+7 gives 47.
        code+="MOVFF  bcd,m_bcd \n";//bcd is xx:yy
         code+="MOVLW  4 \n";//4 shift
        code+="MOVWF  decTestCounter\n";//4 shift

        MacroRegistry.addPending("decTestCounter");
        code+="LABEL_decTestCounter:\n";

        // Carry is cleared on every pass so RRCF shifts in zeros, which makes four passes a plain
        // shift right by four.
        code+="BCF  STATUS,0 \n";
        code+="RRCF  m_bcd,f \n";//shift to right with carry
        code+="DECFSZ  decTestCounter,f \n";//decrement
        code+="GOTO  LABEL_decTestCounter\n";//loop pour decrementCode

        code+="MOVLW    0X0F\n";
        code+="ANDWF    bcd,f\n";//keep low nibble

        code+="MOVLW    10\n";//10
        code+="MOVWF   ARG1L\n";
        code+="MOVFF  m_bcd,ARG2L \n";// m_bcd*10
        code+="CALL    MUL8_8\n";//call multiplication reutine
        code+="MOVFF  RESULT1,WREG \n";
        code+="ADDWF    bcd,f\n";// + byteL
        code+="return\n";
        return code;
    }
}
