/*
 * Draws a verification code on a gray background: each character at a random baseline, then four
 * colored noise lines and a hundred dots. Positions and colors are drawn fresh in every onDraw, so
 * each redraw looks different. setVerifyCode stores a new code and requests a redraw; setCheckNum
 * only stores it.
 */
package com.pelnezo.ivms8700.widget.verifycodeview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

/**
 * 验证码视图
 */
public class VerifyCodeView extends View {
	Paint paint = new Paint();
	private String code = "0000";
	Context context;
	public VerifyCodeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initPaint();
	}

	@Override
	public void onDraw(Canvas canvas) {
		int width = getWidth();
		int height = getHeight();
		canvas.drawColor(Color.GRAY);
		int x = 20;
		int y;
		String strCode;
		// Only the first four characters are drawn, and the code must have at least four, or
		// substring throws.
		for (int i = 0; i < 4; i++) {
			strCode = code.substring(i, i + 1);
			y = VerifyCodeUtils.randomBaselineY(height);
			canvas.drawText(strCode, x, y, paint);
			// x starts at 20 and steps by width/5: with width 200 the characters sit at 20, 60,
			// 100 and 140.
			x += width / 5;
		}

		// 随机生成4条干扰线
		int[] line;
		for (int i = 0; i < 4; i++) {
			line = VerifyCodeUtils.randomLine(height, width);
			int lineColor = VerifyCodeUtils.randomLineColor();
			// White from randomLineColor, including its fallback for an empty color array, is
			// drawn as black instead.
			paint.setColor(lineColor == Color.WHITE ? Color.BLACK : lineColor);
			canvas.drawLine(line[0], line[1], line[2], line[3], paint);
		}

		// Resets the paint after the line colors, so the dots use the paint's default color.
		initPaint();
		// 随机生成100个干扰点
		int[] point;
		for (int i = 0; i < 100; i++) {
			point = VerifyCodeUtils.randomPoint(height, width);
			canvas.drawCircle(point[0], point[1], 1, paint);
		}
	}

	private void initPaint() {
		paint.reset();
		paint.setAntiAlias(true);
		paint.setTextSize(VerifyCodeConfig.textSize);
		paint.setStrokeWidth(3);
	}

	public void setCheckNum(String str) {
		this.code = str;
	}

	public String getVerifyCode() {
		return code;
	}
	
	/**
	 * 设置验证码
	 * @param verifyCode
	 */
	public void setVerifyCode(String verifyCode) {
		// Null or empty input is ignored, keeping the previous code without a redraw.
		if (TextUtils.isEmpty(verifyCode)) {
			return;
		}
		this.code = verifyCode;
		invalidate();
	}
}
