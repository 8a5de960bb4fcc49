package org.ow2.petals.tools.webadmin.util;

/**
 * Date utilities.
 */
public final class DateHelper {

    /**
     * Format a duration as H:MM:SS.
     */
    public static String formatDuration(long iMillis) {
        final long seconds = iMillis / 1000;
        return String.format("%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }
}
