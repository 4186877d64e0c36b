/*
 * Keeps a running wall-clock time and a small timer counter and mirrors both into the emulated
 * CPU's memory array, reached through the owning MegaSimulationThread. updateClock derives hours,
 * minutes and seconds from elapsed System.currentTimeMillis and writes them as BCD bytes to
 * registers chosen by two control bits. tickTimer0 advances a counter, optionally through a
 * prescaler, and sets a flag bit each time it wraps. Both methods are polled repeatedly by the
 * owner's pin loop, and the constructor needs owner.cpu to exist already.
 */
package com.example.fastindustrialdevelopment.SimulationPart.mega;

public class ClockTimer {

    private int hours = 0;
    private int minutes = 0;
    private int seconds = 0;
    private long startMillis = 0;
    /**
     * Timer count, kept in 0..3 and reset to zero when it reaches 4.
     */
    int timer0Overflows = 0;
    /**
     * Calls counted toward the current prescaler period, reset when it reaches the divisor.
     */
    int timer0Ticks = 0;
    private MegaSimulationThread owner;

    public ClockTimer(MegaSimulationThread owner) {
        this.owner = owner;
        // Clearing bits 0 and 1 makes the control field read 0b00, so updateClock starts by
        // publishing seconds and minutes.
        owner.cpu.memory[0x0F5F] &= ~(1 << 0);
        owner.cpu.memory[0x0F5F] &= ~(1 << 1);
        startMillis = System.currentTimeMillis();
    }

    /**
     * The divisor doubles per step: 0b000 gives 2, 0b101 gives 64 and 0b111 gives 256. tickTimer0
     * masks its argument to three bits, so it never gets the 0 default.
     */
    private int getPrescaler(int value) {
        switch (value) {
            case 0b000:
                return 2;
            case 0b001:
                return 4;
            case 0b010:
                return 8;
            case 0b011:
                return 16;
            case 0b100:
                return 32;
            case 0b101:
                return 64;
            case 0b110:
                return 128;
            case 0b111:
                return 256;
            default:
                return 0;
        }
    }

    /**
     * Puts the tens digit in the high nibble, so 45 becomes 4<<4 | 5 = 0x45; the result is valid
     * BCD only for 0..99.
     */
    public int toBcd(int value) {
        int a = value / 10;
        int b = value % 10;
        int c = (a << 4) | b;
        return c;
    }

    public void updateClock() {

        // Seconds are counted from startMillis, which advances by the whole minutes elapsed, so
        // the seconds past them carry into the next minute. Minutes wrap at 60 and hours at 24.
        seconds = (int) ((System.currentTimeMillis() - startMillis) / 1000);
        if (seconds >= 60) {
            // With 125 s elapsed, startMillis moves forward 120000 ms, minutes gains 2 and seconds
            // becomes 5.
            startMillis += seconds / 60 * 60000L;
            minutes += seconds / 60 % 1440;
            seconds = seconds % 60;
            if (minutes >= 60) {
                hours += minutes / 60;
                minutes = minutes % 60;
                if (hours >= 24) {
                    hours = hours % 24;
                }
            }
        }

        // The low two bits select which clock values are written to the registers, in BCD.
        int control = owner.cpu.memory[0x0F5F] & 0b00000011;

        // 0b00 writes seconds to 0x0F5C and minutes to 0x0F5D, 0b01 writes hours to 0x0F5C, and
        // 0b10 or 0b11 leaves both registers untouched.
        if (control == 0b00) {
            owner.cpu.memory[0x0F5C] = toBcd(seconds);
            owner.cpu.memory[0x0F5D] = toBcd(minutes);
        } else if (control == 0b01) {
            owner.cpu.memory[0x0F5C] = toBcd(hours);
        }

    }

    public void tickTimer0() {

        int control = owner.cpu.memory[0x0FD5] & 0xFF;
        int prescaler = control & 0b111;

        // Bit 7 of 0x0FD5 enables the timer; with it clear, nothing changes, not even the count
        // registers.
        if ((control & (1 << 7)) != 0) {

            if ((control & (1 << 3)) == 0) {

                // With prescaler bits 0b010 the divisor is 8, so the count steps every 8 calls and
                // the flag is set after 32 calls.
                if (++timer0Ticks >= getPrescaler(prescaler)) {
                    timer0Ticks = 0;
                    if (++timer0Overflows >= 4) {
                        timer0Overflows = 0;
                        // The flag bit is only ever set here; this class never clears it.
                        owner.cpu.memory[0x0FF2] |= (1 << 2);
                    }
                }

            } else {

                // Bit 3 set skips the prescaler, so the count steps on every call and the flag is
                // set on every fourth call.
                if (++timer0Overflows >= 4) {
                    timer0Overflows = 0;
                    owner.cpu.memory[0x0FF2] |= (1 << 2);
                }

            }
            // Publishes the count with its high byte in 0x0FD7 and its low byte in 0x0FD6.
            owner.cpu.memory[0x0FD7] = timer0Overflows >> 8;
            owner.cpu.memory[0x0FD6] = timer0Overflows & 0xFF;
        }

    }

}
