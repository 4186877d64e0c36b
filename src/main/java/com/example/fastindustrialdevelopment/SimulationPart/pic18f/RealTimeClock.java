/*
 * Keeps an hours/minutes/seconds count from wall-clock time since construction and, on each
 * tick(), writes BCD time values into the owner CPU's memory. Two low bits of one memory cell
 * select which values are written.
 */
package com.example.fastindustrialdevelopment.SimulationPart.pic18f;

public class RealTimeClock {

    private Pic18fChipView owner;

    private int hours = 0;
    private int minutes = 0;
    private int seconds = 0;

    private long startMillis = 0;

    public RealTimeClock(Pic18fChipView owner) {
        this.owner = owner;
        // Clears both mode bits, so tick() starts in mode 0.
        owner.cpu.memory[0xf5f] &= ~(1 << 0);
        owner.cpu.memory[0xf5f] &= ~(1 << 1);
        startMillis = System.currentTimeMillis();
    }

    public int toBcd(int value) {
        // Division binds tighter than the shift, so 47 becomes (4 << 4) | 7 = 0x47.
        return ((value / 10 << 4) | (value % 10));
    }

    public void tick() {
        long millis = System.currentTimeMillis();
        long elapsed = (millis - startMillis);
        int second = (int) (elapsed / 1000);
        this.seconds = second;
        // The minutes roll over and the start time advances by the whole minutes elapsed. Any
        // elapsed time beyond those minutes is carried into the next minute.
        if (second >= 60) {
            // For 125000 ms elapsed: second = 125, wholeMinutes = 2, seconds = 5, and startMillis
            // advances 120000.
            long wholeMinutes = elapsed / 60000;
            this.seconds = second % 60;
            startMillis += wholeMinutes * 60000;
            minutes += (int) (wholeMinutes % 1440);
            if (minutes >= 60) {
                hours += minutes / 60;
                minutes = minutes % 60;
                if (hours >= 24) {
                    hours = hours % 24;
                }
            }
        }
        int bit0 = owner.cpu.memory[0xf5f] & (1 << 0);
        int bit1 = owner.cpu.memory[0xf5f] & (1 << 1);
        // The mode ranges from 0 to 3, since bit1 already holds the value 2.
        int timeMode = (bit0 | (bit1));

        switch (timeMode) {
            // Mode 0 writes seconds and minutes, mode 1 writes only hours, and modes 2 and 3 write
            // nothing.
            case 0: {
                owner.cpu.memory[0xf5c] = toBcd(this.seconds);
                owner.cpu.memory[0xf5d] = toBcd(this.minutes);
                break;
            }
            case 1: {
                owner.cpu.memory[0xf5c] = toBcd(this.hours);
                break;
            }
            case 2: {
                break;
            }
            case 3: {
                break;
            }
        }
    }
}
