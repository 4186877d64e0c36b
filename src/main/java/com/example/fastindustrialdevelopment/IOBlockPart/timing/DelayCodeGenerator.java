package com.example.fastindustrialdevelopment.IOBlockPart.timing;

import com.example.fastindustrialdevelopment.IOBlockPart.assembly.MacroRegistry;
import com.example.fastindustrialdevelopment.SimulationPart.cpu.PicCpu;

import java.util.HashMap;

/**
 * Builds PIC assembly text for Timer0 busy-wait delays.
 */
public class DelayCodeGenerator {

    private double scale = 256;
    /**
     * Subroutine: clears TMR0IF, writes 0X88 to 0XFD5, then spins until TMR0IF is set. The caller
     * loads TMR0 first.
     */
    public String timer0Delay() {
        String s="";
        s += "DelayTimer0:\n";
        s += "BCF INTCON, 0X02 //CLEAR TMR0IF\n";
        s += "MOVLW  0X88\n";
        s += "MOVWF  0XFD5\n";
        s += "WaitTimer0:\n";
        s += "BTFSS INTCON, 0X02 //TEST TMR0IF\n";
        s += "BRA   WaitTimer0\n";
        s += "RETURN\n";
        return s;
    }

    /**
     * Same routine with 0X87 and its own labels.
     */
    public String timer01Delay() {
        String s="";
        s += "DelayTimer01:\n";
        s += "BCF INTCON, 0X02 //CLEAR TMR0IF\n";
        s += "MOVLW  0X87\n";
        s += "MOVWF  0XFD5\n";
        s += "WaitTimer01:\n";
        s += "BTFSS INTCON, 0X02 //TEST TMR0IF\n";
        s += "BRA   WaitTimer01\n";
        s += "RETURN\n";
        return s;
    }

    public String delayFromRatio(float ratio, float multiplier) {

        // Example: ratio 50, multiplier 2 gives (10000 / 50) * 2 = 400.
        float millis = (10000f / ratio) * multiplier;

        return buildDelayMicros(millis);
    }

    public String buildDelayMicros(double compValue) {

        double totalTime, tickCount, iterations;
        int tickFloor, i, ticks;

        // Reset on every call because buildDelayMillis leaves scale at 256.
        scale = 1;

        // Number of timer ticks for the requested delay
        tickCount = Math.floor(((compValue - 0.75) * 4 / PicCpu.timeScale) / scale);

        // Counts whole 65536-tick overflows. Example: tickCount 150000 gives 2.289, so two full
        // blocks and 18928 ticks left.
        totalTime = tickCount / 65536.0;

        tickFloor = (int) Math.floor(totalTime);

        String code = "";

        // Generate full 65536-tick delay blocks
        for (i = 0; i < tickFloor; i++) {
            code += "CLRF   TMR0H\n"
                    + "CLRF   TMR0L\n"
                    + "Call   DelayTimer0\n";
        }

        // Calculate remaining partial delay
        iterations = totalTime - tickFloor;           // Remaining portion (normalized)
        // The timer counts up to overflow, so 65536 - 18928 = 46608 is loaded, emitted as low byte
        // 16 and high byte 182.
        ticks = 65536 - (int) (iterations * 65536.0); // Compute reload value

        // Load remaining ticks if not maxed out
        if (ticks < 65535) {

            // Higher byte of reload value
            code += "MOVLW   " + ((ticks >> 8) & 0x00FF) + "\n"
                    + "MOVWF   TMR0H\n";

            // Lower byte of reload value
            code += "MOVLW   " + (ticks & 0x00FF) + "\n"
                    + "MOVWF   TMR0L\n"
                    + "Call   DelayTimer0\n";
        }


        // Only the microseconds variant registers these macros.
        MacroRegistry.addPending("TMR0H_DELAY");
        MacroRegistry.addPending("TMR0L_DELAY");
        return code;
    }

    public String buildDelayMillis(double compValue) {

        double totalTime, tickCount, iterations;
        int tickFloor, i, ticks;

        scale = 256;

        // Number of timer ticks for the requested delay
        tickCount = Math.floor((compValue * 1000- (0.75)) * 4 / PicCpu.timeScale / 256 );

        totalTime = tickCount / 65536.0;

        tickFloor = (int) Math.floor(totalTime);

        String code = "";

        // Generate full 65536-tick delay blocks
        for (i = 0; i < tickFloor; i++) {
            code += "CLRF   TMR0H\n"
                    + "CLRF   TMR0L\n"
                    + "Call   DelayTimer01\n";
        }

        // Calculate remaining partial delay
        iterations = totalTime - tickFloor;           // Remaining portion (normalized)
        ticks = 65536 - (int) (iterations * 65536.0); // Compute reload value

        // Load remaining ticks if not maxed out
        if (ticks < 65535) {

            // Higher byte of reload value
            code += "MOVLW   " + ((ticks >> 8) & 0x00FF) + "\n"
                    + "MOVWF   TMR0H\n";

            // Lower byte of reload value
            code += "MOVLW   " + (ticks & 0x00FF) + "\n"
                    + "MOVWF   TMR0L\n"
                    + "Call   DelayTimer01\n";
        }

        return code;
    }


    /**
     * The delay length comes from ARG2L/ARG2H at run time.
     */
    public String copyArgToTimer(HashMap<String, String> backup) {
        String s="";
        s += "MOVFF    ARG2H,TMR0H\n";
        s += "MOVFF    ARG2L,TMR0L\n";
        s += "Call   DelayTimer01\n";
        return s;
    }
}
