/*
 * Blocks the calling thread by spinning on a clock for a given number of milliseconds or
 * nanoseconds, without sleeping or yielding.
 */
package com.example.fastindustrialdevelopment.SimulationPart.synoptic;

public class SpinWaiter {
    public void busyWaitMillis(long millis) {
        long start = System.currentTimeMillis();
        while (System.currentTimeMillis() - start < millis) {
        }
    }

    public void busyWaitNanos(long nanos) {
        long start = System.nanoTime();
        while (System.nanoTime() - start < nanos) {
        }
    }
}
