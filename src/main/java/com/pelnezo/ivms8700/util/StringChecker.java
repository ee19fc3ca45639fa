/*
 * Regex checks on whole strings: each method compiles its pattern on every call and requires the
 * entire input to match, so an empty string gives false everywhere.
 */
package com.pelnezo.ivms8700.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringChecker {
    private static final String TAG = StringChecker.class.getSimpleName();
    /**
     * 全大写字母
     */
    public static boolean isUpperCase(String cs) {
        Pattern compile = Pattern.compile("^[A-Z]+$");
        Matcher matcher = compile.matcher(cs.toString());
        return matcher.matches();
    }

    public static boolean isLowerCase(String cs) {
        Pattern compile = Pattern.compile("^[a-z]+$");
        Matcher matcher = compile.matcher(cs.toString());
        return matcher.matches();
    }

    public static boolean isDigits(String cs) {
        Pattern pattern = Pattern.compile("^[0-9]+$");
        Matcher matcher = pattern.matcher(cs.toString());
        return matcher.matches();
    }

    public static boolean isSpecialChars(String cs) {
        // Besides ASCII punctuation this accepts the ideographic comma and left curly quotes, but
        // not space, "!", backslash or the ASCII double quote.
        Pattern pattern = Pattern.compile("^[~`@#$%^&\\*\\(\\)\\-_\\+=\\{\\}\\[\\]\\|:;“\'‘<,\\.>?/、]+$");
        Matcher matcher = pattern.matcher(cs.toString());
        return matcher.matches();
    }
    public static boolean isValidHost(String host) {
        Pattern p = Pattern.compile("((25[0-5]|2[0-4]\\d|[01]?\\d\\d?)($|(?!\\.$)\\.)){4}");
        Matcher m = p.matcher(host);
        if(m.matches()){
            return true;
        }
        // The whole string must be a dotted domain name whose last label starts with a letter, e.g. "abc.com".
        p = Pattern.compile("([a-z0-9]([a-z0-9-]*[a-z0-9])?\\.)+[a-z][a-z0-9-]*[a-z0-9]", Pattern.CASE_INSENSITIVE);
        m = p.matcher(host);
        if(m.matches()){
            return true;
        } else{
            return false;
        }
    }
}
