package com.pelnezo.ivms8700.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A full-screen menu of items on an arc. Choosing an item runs its action and closes the menu;
 * a tap elsewhere closes it.
 */
public class ArcMenu extends FrameLayout {
	private final ArcLayout arcLayout;

	public ArcMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		arcLayout = new ArcLayout(context);
		addView(arcLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				arcLayout.close();
			}
		});
	}

	public ArcLayout getmArcLayout() {
		return arcLayout;
	}

	public void addItem(View item, final OnClickListener listener) {
		item.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				arcLayout.close();
				listener.onClick(v);
			}
		});
		arcLayout.addView(item);
	}
}
