/*
 * A RelativeLayout that holds a Toolbar between two arrow images and fades the arrows as the
 * toolbar scrolls. bindViews must be called once the children exist; until then the getters return
 * null.
 */
package com.pelnezo.ivms8700.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.pelnezo.ivms8700.R;

public class ToolbarContainer extends RelativeLayout {
	private ImageView leftArrow;
	private ImageView rightArrow;
	private Toolbar toolbar = null;

	public ToolbarContainer(Context context) {
		super(context);
	}

	public ToolbarContainer(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	public ToolbarContainer(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public void bindViews() {
		leftArrow = (ImageView) findViewById(R.id.base_toolbar_container_arrowleft);
		rightArrow = (ImageView) findViewById(R.id.base_toolbar_container_arrowright);
		toolbar = (Toolbar) findViewById(R.id.base_toolbar);
		toolbar.setOnScrollCallBack(new Toolbar.ScrollCallBack() {
			@Override
			public void onScrolled(int scrollX, int Y, int maxRange) {
				// Alpha equals scrollX / maxRange × 255 for the left arrow and the remainder for
				// the right: scrollX 100 with maxRange 400 gives left 63 and right 191.
				leftArrow.getBackground().setAlpha(
						(int) (scrollX * 1.0 / maxRange * 255.0));
				rightArrow.getBackground().setAlpha(
						(int) ((1.0 - scrollX * 1.0 / maxRange) * 255.0));
			}
		});
	}

	public Toolbar getToolbar() {
		return this.toolbar;
	}

	public ImageView getToolBarLeftControler() {
		return leftArrow;
	}

	public ImageView getToolBarRightControler() {
		return rightArrow;
	}
}
