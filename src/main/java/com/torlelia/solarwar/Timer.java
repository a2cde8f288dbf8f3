/*
 * Millisecond clock over the LWJGL timer with wraparound-aware arithmetic: getTime scales raw
 * ticks by the resolution read once at class load, and results are masked to 63 bits so they stay
 * non-negative.
 */
package com.torlelia.solarwar;

import java.math.BigInteger;

public class Timer {

    private static final long timerMask = 0x7fffffffffffffffL;
    private static final long timerHalfPoint = 0x3fffffffffffffffL;

    private static long resolution = org.lwjgl.Sys.getTimerResolution();

    public static long getResolution() {
        return resolution;
    }

    public static long getTime() {
        if (resolution == 1000l)
            return org.lwjgl.Sys.getTime();

        // BigInteger keeps ticks times 1000 from overflowing before the division; at 1,000,000
        // ticks per second, 5,000,000 ticks give 5000 ms.
        BigInteger time = BigInteger.valueOf(org.lwjgl.Sys.getTime());
        time = time.multiply(BigInteger.valueOf(1000l));
        time = time.divide(BigInteger.valueOf(resolution));

        return time.longValue()&timerMask;
    }

    public static void sleep(long duration) {
        try {
            Thread.sleep(duration);
        } catch (InterruptedException inte)
        {
        }
    }

    public static long add(long oldTime, long difference) {
        return (oldTime + difference)&timerMask;
    }

    public static long difference(long startTime, long endTime) {

        return (endTime - startTime)&timerMask;
    }

    /**
     * A gap above timerHalfPoint is read as a wrapped negative, meaning the end time has already
     * passed.
     */
    public static boolean isPast(long endTime) {
        long diff = (endTime - Timer.getTime());

        if (diff < 0l || diff > timerHalfPoint)
            return true;
        return false;
    }

    public static boolean isPastOrEqual(long endTime) {
        long diff = (endTime - Timer.getTime());

        if (diff <= 0l || diff > timerHalfPoint)
            return true;
        return false;
    }
}
