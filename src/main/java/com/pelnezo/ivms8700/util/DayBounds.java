/*
 * Computes the start and end of the current day once, when the class is first loaded, and hands
 * out that single shared array.
 */
package com.pelnezo.ivms8700.util;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * 功能：当天的起止时间
 */
public class DayBounds {
    /**
     * Index 0 holds 00:00:00 and index 1 holds 23:59:59 of the load day; every caller gets this
     * same array, so a change to an entry is seen by all.
     */
    static final Calendar[] dayBounds = new GregorianCalendar[2];


    static {
        getDayBounds()[1] = Calendar.getInstance();
        int year = getDayBounds()[1].get(Calendar.YEAR);
        int month = getDayBounds()[1].get(Calendar.MONTH);
        int day = getDayBounds()[1].get(Calendar.DAY_OF_MONTH);
        getDayBounds()[1].set(year, month, day+0, 23, 59, 59);
        getDayBounds()[0] = Calendar.getInstance();
        getDayBounds()[0].set(year, month, day+0, 0, 0, 0);
    }

    public static Calendar[] getDayBounds() {
        return dayBounds;
    }
}
