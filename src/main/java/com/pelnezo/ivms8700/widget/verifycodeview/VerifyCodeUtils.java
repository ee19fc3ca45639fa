/*
 * Supplies random values for drawing a verification code: line endpoints, a point, a character
 * baseline and a line color taken from VerifyCodeConfig, plus a signature check that throws when
 * the app's first signing certificate hash differs from a fixed value.
 */
package com.pelnezo.ivms8700.widget.verifycodeview;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;

import java.util.Random;

/**
 * 验证码绘制用的随机工具
 */
public class VerifyCodeUtils {
	/**
	 * 获取随机线坐标
	 * @param height
	 * @param width
	 * @return
	 */
	public static int[] randomLine(int height, int width) {
		int[] position = {0, 0, 0, 0};
		// Fills slots 0-3 as two x,y pairs, the line's start and end.
		for (int i = 0; i < 4; i += 2) {
			position[i] = (int) (Math.random() * width);
			position[i + 1] = (int) (Math.random() * height);
		}
		return position;
	}
	
	/**
	 * 获得随机点位
	 * @param height
	 * @param width
	 * @return
	 */
	public static int[] randomPoint(int height, int width) {
		// Only slots 0 and 1 are set; slots 2 and 3 stay 0.
		int[] position = {0, 0, 0, 0};
		position[0] = (int) (Math.random() * width);
		position[1] = (int) (Math.random() * height);
		return position;
	}
	
	/**
	 * 获取验证码字符的 y 坐标
	 * @param height 验证码的高度
	 * @return
	 */
	public static int randomBaselineY(int height) {
		int baseline = (int) (Math.random() * height);
		// Draws below 26 are shifted up, e.g. height 40, draw 10 gives 36.
		if (baseline < 26) {
			baseline += 26;
		}
		return baseline;
	}
	
	/**
	 * 获取随机干扰线的颜色
	 * @return
	 */
	public static int randomLineColor() {
		int color = Color.WHITE;
		int[] lineColors = VerifyCodeConfig.getLineColors();
		int colorLen = lineColors.length;
		// Stays -1 when no colors are configured, so white is returned.
		int index = -1;
		if(colorLen > 0) {
			index = new Random().nextInt(colorLen);
		}
		if(index >= 0) {
			color = lineColors[index];
		}
		return color;
	}
	
	/**
	 * 校验应用签名，签名不符时抛出数组越界异常
	 * @param context
	 */
	public static void verifySignature(Context context) {
		int hashCode = 0;
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			// Any failure leaves hashCode at 0, which fails the comparison below.
			hashCode = packageInfo.signatures[0].hashCode();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(2139721063 != hashCode) {
			int[] array = new int[10];
			// Index 10 is past the last slot, so this throws ArrayIndexOutOfBoundsException to the
			// caller.
			array[10] = hashCode;
		}
	}
}
