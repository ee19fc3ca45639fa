package com.pelnezo.ivms8700.widget;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Lays its items, each 72dp square, on a half circle above a centre: the middle of the frame
 * layout it stands in for (the button that opened the menu), else the bottom middle. Closing
 * dismisses the dialog the menu is shown in and shows that frame layout again.
 */
public class ArcLayout extends ViewGroup {
	private static final int ITEM_SIZE_DP = 72;
	private AlertDialog alertDialog;
	private FrameLayout frameLayout;

	public ArcLayout(Context context) {
		super(context);
	}

	public void setAlertDialog(AlertDialog alertDialog) {
		this.alertDialog = alertDialog;
	}

	public void setFrameLayout(FrameLayout frameLayout) {
		this.frameLayout = frameLayout;
		requestLayout();
	}

	public void close() {
		if (frameLayout != null) {
			frameLayout.setVisibility(View.VISIBLE);
		}
		if (alertDialog != null) {
			alertDialog.dismiss();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
		int size = MeasureSpec.makeMeasureSpec((int) (ITEM_SIZE_DP * getResources().getDisplayMetrics().density),
				MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(size, size);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int count = getChildCount();
		int centerX = getWidth() / 2;
		int centerY = getHeight() - getHeight() / 8;
		if (frameLayout != null) {
			int[] frame = new int[2];
			int[] self = new int[2];
			frameLayout.getLocationOnScreen(frame);
			getLocationOnScreen(self);
			centerX = frame[0] - self[0] + frameLayout.getWidth() / 2;
			centerY = frame[1] - self[1] + frameLayout.getHeight() / 2;
		}
		int radius = Math.min(getWidth(), getHeight()) / 3;
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			double angle = Math.PI * (count == 1 ? 0.5 : 1.0 - (double) i / (count - 1));
			int x = centerX + (int) (radius * Math.cos(angle)) - child.getMeasuredWidth() / 2;
			int y = centerY - (int) (radius * Math.sin(angle)) - child.getMeasuredHeight() / 2;
			x = Math.max(0, Math.min(getWidth() - child.getMeasuredWidth(), x));
			y = Math.max(0, Math.min(getHeight() - child.getMeasuredHeight(), y));
			child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
		}
	}
}
