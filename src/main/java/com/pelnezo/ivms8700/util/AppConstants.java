/*
 * Shared constants: a null String value and a true Boolean flag.
 */
package com.pelnezo.ivms8700.util;

public class AppConstants {
    public static final String nullValue = null;
    public static final Boolean trueFlag = true;

}
