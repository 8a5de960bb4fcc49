package org.ow2.petals.tools.webadmin.util;

/**
 * String utilities.
 */
public final class StringHelper {

    /**
     * @return true if the string is null or empty.
     */
    public static boolean isNullOrEmpty(String iValue) {
        return iValue == null || iValue.length() == 0;
    }

    /**
     * Put an exception message on one line.
     */
    public static String formatExceptionMessage(String iMessage) {
        return String.valueOf(iMessage).replaceAll("\\s+", " ").trim();
    }
}
