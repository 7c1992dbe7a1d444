/*
 * Static helpers that map durations to pixel offsets and back, in proportion to the hour width,
 * and round times down to the hour.
 */
package es.elralor.android.clicblue.gui.fragment.tvguide.util;

import java.util.Calendar;

/**
 * Conversions between times and TV guide pixels, for a given width in pixels of one hour.
 */
public class Util {

    private static final long ONE_HOUR = 3600000;

    public static int convertTimeToPixels(long lTime, int iOneHourPx) {
        // Integer division truncates: 1800000 ms at 200 px per hour gives 100 px, and 1000 ms
        // gives 0.
        return (int) (lTime * iOneHourPx / ONE_HOUR);
    }

    public static long convertPixelsToTime(int iPixels, int iOneHourPx) {
        // The product is computed in long, so large pixel counts don't overflow int; an hour width
        // of 0 throws ArithmeticException.
        return iPixels * ONE_HOUR / iOneHourPx;
    }

    /**
     * @return The start of the local hour the time falls in, e.g. 13:00 for 13:40.
     */
    public static long getInitialHour(long lTime) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(lTime);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }
}
