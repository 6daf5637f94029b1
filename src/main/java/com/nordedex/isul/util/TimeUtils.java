/*
 * Gives the current epoch second, and maps calendar dates to consecutive day numbers so that
 * subtraction gives days between them.
 */
package com.nordedex.isul.util;

import java.time.Instant;

public class TimeUtils {

    private TimeUtils() {

    }

    public static long nowEpochSeconds() {
        return Instant.now().getEpochSecond();
    }

    /**
     * January and February count as months 13 and 14 of the prior year, so (1, 2, 28) gives 59 and
     * (1, 3, 1) gives 60.
     */
    public static int toDayNumber(int year, int month, int day) {
        if (month < 3) {
            year--;
            month = month + 12;
        }
        return year * 365 + year / 4 - year / 100 + year / 400 + (153 * month - 457) / 5 + day - 306;
    }
}
