/*
 * Static settings for the verification code view: the text size, the code length and the noise
 * line colors, which are read once from app resources the first time the class is used.
 */
package com.pelnezo.ivms8700.widget.verifycodeview;

import com.pelnezo.ivms8700.R;
import com.pelnezo.ivms8700.application.MyApplication;

public class VerifyCodeConfig {
	/**textSize 验证码字体大小*/
	public static int textSize = 36;
	/** codeLength 验证码长度 */
	public static int codeLength = 4;
	
	private static int[] lineColors = MyApplication.getInstance().getApplicationContext().getResources().getIntArray(R.array.verify_code_line_color_arr);
	
	public static int[] getLineColors() {
		return lineColors;
	}
}
