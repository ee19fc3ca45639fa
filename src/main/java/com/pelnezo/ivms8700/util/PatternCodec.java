/*
 * Converts a pattern-lock drawing, an ordered list of grid cells, into bytes, Base64 text or a
 * Base64 SHA-1 hash, and back from bytes or Base64. Every encoder goes through patternToBytes, so
 * the Base64 and hash forms rest on the same one-byte-per-cell numbering. Decoding reverses that
 * numbering with division and remainder by 3.
 */
package com.pelnezo.ivms8700.util;

import android.util.Base64;

import com.pelnezo.ivms8700.widget.PatternView;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public  class PatternCodec {

    private static String encodeBase64(final byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    /**
     * Decoding with DEFAULT flags reads the NO_WRAP output produced by encodeBase64.
     */
    private static byte[] decodeBase64(final String str) {
        return Base64.decode(str, Base64.DEFAULT);
    }

    /**
     * 将PatternView的图案编码为byte[]
     *
     * @param pattern PatternView的图案
     *
     * @return 图案的byte[]形式
     */
    public static byte[] patternToBytes(List<PatternView.Cell> pattern) {
        int size = pattern.size();
        byte[] res = new byte[size];
        for (int i = 0; i < size; ++i) {
            PatternView.Cell cell = pattern.get(i);
            // Cells are numbered row by row on a three-column grid: row 2, column 1 becomes 2*3+1
            // = 7. Order is kept, so the same cells drawn in another order give different bytes,
            // and an empty pattern gives an empty array.
            int rowOffset = cell.getRow() * 3;
            res[i] = (byte)(cell.getColumn() + rowOffset);
        }
        return res;
    }

    /**
     * 将byte[]解码为PatternView的图案
     *
     * @param pattern byte[]形式的图案
     *
     * @return PatternView的图案
     */
    public static List<PatternView.Cell> bytesToPattern(byte[] pattern) {
        List<PatternView.Cell> res = new ArrayList<PatternView.Cell>();
        for (byte b : pattern) {
            // Reverses patternToBytes: byte 7 gives row 7/3 = 2 and column 7%3 = 1.
            res.add(PatternView.Cell.of(b / 3, b % 3));
        }
        return res;
    }

    /**
     * 将PatternView的图案编码为Base64字符串
     *
     * @param pattern PatternView的图案
     *
     * @return 图案的Base64字符串形式
     */
    public static String patternToBase64(List<PatternView.Cell> pattern) {
        return encodeBase64(patternToBytes(pattern));
    }

    /**
     * 将Base64字符串解码为PatternView的图案
     *
     * @param pattern Base64字符串形式的图案
     *
     * @return PatternView的图案
     */
    public static List<PatternView.Cell> base64ToPattern(String pattern) {
        return bytesToPattern(decodeBase64(pattern));
    }

    private static byte[] sha1(byte[] input) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            return md.digest(input);
        } catch (NoSuchAlgorithmException e) {
            // The checked lookup failure is rethrown unchecked, so callers never receive null from
            // this method.
            throw new RuntimeException(e);
        }
    }

    /**
     * 将PatternView的图案编码为byte[]再取SHA-1哈希值
     *
     * @param pattern PatternView的图案
     *
     * @return 图案byte[]形式的SHA-1哈希值
     */
    public static byte[] patternSha1(List<PatternView.Cell> pattern) {
        return sha1(patternToBytes(pattern));
    }

    /**
     * 将PatternView的图案编码为byte[]再取SHA-1哈希值再进行Base64编码
     *
     * @param pattern PatternView的图案
     *
     * @return 图案byte[]形式的SHA-1哈希值的Base64字符串形式
     */
    public static String patternHash(List<PatternView.Cell> pattern) {
        // The 20-byte SHA-1 digest becomes a 28-character Base64 string without line breaks; equal
        // cell sequences always give equal strings, so stored hashes can be compared directly.
        return encodeBase64(patternSha1(pattern));
    }
}
