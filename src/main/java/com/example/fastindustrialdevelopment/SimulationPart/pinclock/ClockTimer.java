/*
 * Keeps a software clock based on System.currentTimeMillis and two call-driven counters, and
 * publishes all of them by writing into host.cpu.memory. tickClock turns elapsed wall time into
 * seconds, minutes and hours and writes them as BCD. The low two bits of memory[0x0f5f] choose
 * which of those values it writes. tickTimer counts its own calls through a selectable prescaler
 * and sets bit 2 of memory[0x0ff2] on every fourth prescaled count. tickCounter steps
 * memory[0x0fcc] while bit 2 of memory[0x0fca] is set. Nothing here runs by itself: each value
 * advances only when the caller invokes the matching tick method.
 */
package com.example.fastindustrialdevelopment.SimulationPart.pinclock;

/**
 * Wall-clock time and two counters, all written into host.cpu.memory.
 */
public class ClockTimer {
    private AboutPanel host;

    private long startTime = 0;
    private int hours = 0, minutes = 0, seconds = 0;

    /**
     * prescaleTick counts calls toward one prescaled step, and prescaleCount counts those steps
     * from 0 to 3; both persist between tickTimer calls.
     */
    int prescaleCount = 0, prescaleTick = 0;

    /**
     * Clears bits 0 and 1 of memory[0x0f5f], so tickClock starts in mode 0, and starts the clock
     * at the current time.
     */
    public ClockTimer(AboutPanel host) {
        this.host = host;
        host.cpu.memory[0x0f5f] = host.cpu.memory[0x0f5f] & ~0x01;
        host.cpu.memory[0x0f5f] = host.cpu.memory[0x0f5f] & ~0x02;
        startTime = System.currentTimeMillis();
    }

    /**
     * Returns 2 to the power sel+1, from 0 giving 2 up to 7 giving 256; tickTimer masks the
     * selector to 0..7, so it never reaches the default.
     */
    private int prescale(int sel) {
        switch (sel) {
            case 0: return 2;
            case 1: return 4;
            case 2: return 8;
            case 3: return 16;
            case 4: return 32;
            case 5: return 64;
            case 6: return 128;
            case 7: return 256;
            default: return 0;
        }
    }

    // packs a two-digit decimal value as BCD
    public int toBcd(int value) { return ((value / 10) << 4) | (value % 10); }

    /**
     * Example: 125 s after startTime, seconds is 125; startTime moves forward 120000 ms, minutes
     * gains 2 and seconds becomes 5. Hours change only when minutes roll past 59.
     */
    public void tickClock() {
        seconds = (int)((System.currentTimeMillis() - startTime) / 1000);
        // startTime advances by the whole minutes elapsed, so the seconds past them carry over.
        if (seconds >= 60) {
            startTime += seconds / 60 * 60000L;
            minutes += seconds / 60 % 1440;
            seconds = seconds % 60;
            if (minutes >= 60) {
                hours += minutes / 60;
                minutes = minutes % 60;
                if (hours >= 24) hours = hours % 24;
            }
        }
        // Mode 0 writes seconds to 0x0f5c and minutes to 0x0f5d, mode 1 writes hours to 0x0f5c
        // only, and modes 2 and 3 write nothing.
        int mode = host.cpu.memory[0x0f5f] & 0x03;
        if (mode == 0) {
            host.cpu.memory[0x0f5c] = toBcd(seconds);
            host.cpu.memory[0x0f5d] = toBcd(minutes);
        } else if (mode == 1) {
            host.cpu.memory[0x0f5c] = toBcd(hours);
        }
    }

    /**
     * Does nothing unless bit 7 of memory[0x0fd5] is set. With bit 3 clear and selector 2, eight
     * calls make one count, so the flag is set every 32 calls; with bit 3 set, every call counts
     * and the flag is set every 4 calls.
     */
    public void tickTimer() {
        int ctrl = host.cpu.memory[0x0fd5] & 0xff;
        int prescaleSel = ctrl & 0x07;
        if ((ctrl & 0x80) != 0) {
            if ((ctrl & 0x08) == 0) {
                prescaleTick++;
                if (prescaleTick >= prescale(prescaleSel)) {
                    prescaleTick = 0;
                    prescaleCount++;
                    if (prescaleCount >= 4) {
                        prescaleCount = 0;
                        host.cpu.memory[0x0ff2] = host.cpu.memory[0x0ff2] | 0x04;
                    }
                }
            } else {
                prescaleCount++;
                if (prescaleCount >= 4) {
                    prescaleCount = 0;
                    host.cpu.memory[0x0ff2] = host.cpu.memory[0x0ff2] | 0x04;
                }
            }
            // prescaleCount stays within 0..3 here, so 0x0fd7 receives 0 and 0x0fd6 receives the
            // count.
            host.cpu.memory[0x0fd7] = prescaleCount >> 8;
            host.cpu.memory[0x0fd6] = prescaleCount & 0xff;
        }
    }

    public void tickCounter() {
        // Only bit 2 of memory[0x0fca] is tested; when it is set, each call adds one and 0x100
        // wraps to 0.
        int rs = host.cpu.memory[0x0fca] & 0xff;
        if ((rs & 0x04) != 0) {
            host.cpu.memory[0x0fcc]++;
            if (host.cpu.memory[0x0fcc] > 0xff) host.cpu.memory[0x0fcc] = 0;
        }
    }
}
