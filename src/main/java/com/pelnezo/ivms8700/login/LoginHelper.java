/*
 * Rates a password against the user name and maps a numeric level to a value configured in
 * ApiConfig. evaluatePasswordStrength first rejects weak input, then starts at HIGH and lets two
 * regex checks change the level: a letter-digit mix gives LOW, and a two-class mix involving
 * punctuation, or upper plus lower case, gives MID. The instance is a lazily created holder
 * singleton, and reverse2 shares one static buffer.
 */
package com.pelnezo.ivms8700.login;

import android.text.TextUtils;

import com.pelnezo.ivms8700.config.ApiConfig;
import com.pelnezo.ivms8700.util.StringChecker;
import com.pelnezo.ivms8700.widget.PasswordLevelView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 登陆
 */
public class LoginHelper {
    private static final String TAG = LoginHelper.class.getSimpleName();
    private static final Object LOCK = new Object();

    private static StringBuffer reverseBuffer = new StringBuffer();

    private LoginHelper() {
    }

    public static LoginHelper getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private static class SingletonHolder {
        private static final LoginHelper INSTANCE = new LoginHelper();
    }
    /**
     * 获取密码强度
     *
     * @param userName
     * @param pwd
     * @return 密码等级
     */
    public PasswordLevelView.PasswordLevel evaluatePasswordStrength(String userName, String pwd) {
        // Traces: "abc12345" passes the first test, matches the lowercase-digit mix and no complex
        // pattern, so it ends LOW; "abcdEFGH" matches the upper-lower pattern and ends MID;
        // "Abc12345" matches neither helper because it has three classes, so it stays HIGH.
        PasswordLevelView.PasswordLevel pwdLevel = PasswordLevelView.PasswordLevel.DANGEROUS;

        // 密码为空、少于8位、等于帐号或帐号的逆序、或只含一类字符时为危险
        if (TextUtils.isEmpty(pwd) || (8 > pwd.length()) || pwd.equals(userName)
                || pwd.equals(reverse2(userName)) || StringChecker.isDigits(pwd)
                || StringChecker.isUpperCase(pwd) || StringChecker.isLowerCase(pwd)
                || StringChecker.isSpecialChars(pwd)) {
            pwdLevel = PasswordLevelView.PasswordLevel.DANGEROUS;
        } else {
            pwdLevel = PasswordLevelView.PasswordLevel.HIGH;
            // Both checks run and the second one wins, so a password matching both ends MID; the
            // length test is already met in this branch.
            if ((8 <= pwd.length()) && isLetterDigitMix(pwd)) {
                pwdLevel = PasswordLevelView.PasswordLevel.LOW;
            }
            if ((8 <= pwd.length()) && isComplexPassword(pwd)) {
                pwdLevel = PasswordLevelView.PasswordLevel.MID;
            }
        }
        return pwdLevel;
    }

    /***
     * 按密码等级取对应配置
     * @param passwordlevel
     * @return
     */
    public String getServerUrl(int passwordlevel){
        String strPath = "";
        // 1 and 2 select the mid and high values; any other number, including 0 or a negative,
        // falls back to the low value.
        switch (passwordlevel){
            case 1:
                strPath= ApiConfig.PasswordLevel.passwordLevelMid;
                break;
            case 2:
                strPath= ApiConfig.PasswordLevel.passwordLevelHigh;
                break;
            default:
                strPath= ApiConfig.PasswordLevel.passwordLevelLow;
                break;
        }
        return strPath;
    }

    /**
     * <数字+字母>组合
     *
     * @param str
     * @return
     */
    private boolean isLetterDigitMix(String str) {
        // The lookaheads reject strings made only of letters or only of digits, so a match needs
        // both. The second pass repeats this with uppercase, so mixed-case letters together with
        // digits match neither pass.
        String regex = "^(?![a-z]+$)(?![0-9]+$)[0-9a-z]+$";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(str.toString());
        boolean result = matcher.matches();

        if (!result) {
            regex = "^(?![0-9]+$)(?![A-Z]+$)[0-9A-Z]+$";
            pattern = Pattern.compile(regex);
            matcher = pattern.matcher(str.toString());
            result = matcher.matches();
        }
        return result;
    }

    /**
     * <复杂密码>组合,数字+字母+特殊字符
     *
     * @param str
     * @return
     */
    private boolean isComplexPassword(String str) {
        // Each of the first three patterns allows either digits or one letter case together with
        // the listed punctuation, which includes a few full-width marks, and rejects strings made
        // wholly of one side. The fourth pattern pairs upper and lower case. Any string with three
        // classes, or with a character outside these sets, matches none of them.
        String regex = "^(?![0-9]+$)"               //数字
                + "(?![~`@#$%^&\\*\\(\\)\\-_\\+=\\{\\}\\[\\]\\|:;“'‘<,\\.>?/、]+$)"     //特殊字符
                + "[~`@#$%^&\\*\\(\\)\\-_\\+=\\{\\}\\[\\]\\|:;“'‘<,\\.>?/、0-9]+$"     //字符串
                + "";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(str.toString());
        boolean result = matcher.matches();

        if (!result) {
            regex = "^(?![A-Z]+$)"               //大写字母
                    + "(?![~`@#$%^&\\*\\(\\)\\-_\\+=\\{\\}\\[\\]\\|:;“'‘<,\\.>?/、]+$)"     //特殊字符
                    + "[~`@#$%^&\\*\\(\\)\\-_\\+=\\{\\}\\[\\]\\|:;“'‘<,\\.>?/、A-Z]+$"     //字符串
                    + "";
            pattern = Pattern.compile(regex);
            matcher = pattern.matcher(str.toString());
            result = matcher.matches();
        }
        if (!result) {
            regex = "^(?![a-z]+$)"               //小写字母
                    + "(?![~`@#$%^&\\*\\(\\)\\-_\\+=\\{\\}\\[\\]\\|:;“'‘<,\\.>?/、]+$)"     //特殊字符
                    + "[~`@#$%^&\\*\\(\\)\\-_\\+=\\{\\}\\[\\]\\|:;“'‘<,\\.>?/、a-z]+$"     //字符串
                    + "";
            pattern = Pattern.compile(regex);
            matcher = pattern.matcher(str.toString());
            result = matcher.matches();
        }
        if (!result) {        //大写字母+小写字母
            regex = "^(?![A-Z]+$)(?![a-z]+$)[a-zA-Z]+$";
            pattern = Pattern.compile(regex);
            matcher = pattern.matcher(str.toString());
            result = matcher.matches();
        }
        return result;
    }

    /**
     * 对字符串进行逆序，反复调用，会有问题
     *
     * @param key
     * @return
     */
    private String reverse2(String key) {
        // Clearing the length first keeps text from an earlier call out of the result.
        reverseBuffer.setLength(0);
        return reverseBuffer.append(key).reverse().toString();
    }
}
