/*
 * Pins the output format of Md5Util's digest, its blank checks, and StringChecker's
 * character-class and host checks.
 */
package com.pelnezo.ivms8700.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules that login (password hash) and the server and password screens (input checks) rest on. */
public class Md5UtilAndStringCheckerTest {

    @Test
    public void md5IsUpperHexOfUtf8Bytes() {
        assertEquals("D41D8CD98F00B204E9800998ECF8427E", Md5Util.md5(""));
        assertEquals("E10ADC3949BA59ABBE56E057F20F883E", Md5Util.md5("123456"));
        // é is two bytes in UTF-8, so this case fixes the text encoding the digest uses.
        assertEquals("66DDCD97CFDEABB2F6FB8A999B4BC76F", Md5Util.md5("\u00e9"));
        // A null input gives null, not an exception.
        assertNull(Md5Util.md5(null));
        assertTrue(Md5Util.isBlank("  "));
        assertFalse(Md5Util.isNotEmpty(""));
    }

    @Test
    public void characterClassesMatchWholeNonEmptyStrings() {
        assertTrue(StringChecker.isUpperCase("ABC"));
        assertFalse(StringChecker.isUpperCase("ABc"));
        // An empty string fails, so each class needs at least one character.
        assertFalse(StringChecker.isLowerCase(""));
        assertTrue(StringChecker.isDigits("0123"));
        assertFalse(StringChecker.isDigits("12a"));
        assertTrue(StringChecker.isSpecialChars("@#_"));
        assertFalse(StringChecker.isSpecialChars("@a"));
    }

    @Test
    public void hostIsAnIpv4AddressOrAKnownDomain() {
        assertTrue(StringChecker.isValidHost("192.168.1.20"));
        assertTrue(StringChecker.isValidHost("video.example.com"));
        // Three parts with one above 255 are rejected.
        assertFalse(StringChecker.isValidHost("256.1.1"));
        // A name without dots is rejected.
        assertFalse(StringChecker.isValidHost("localhost"));
    }
}
