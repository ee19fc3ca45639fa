/*
 * Rebuilds its tabs from the pager's adapter on each setViewPager call and registers itself there
 * as a page-change listener. Each pager callback is passed on to the optional listener, and
 * onPageSelected first moves the selection to the new tab.
 */
package com.pelnezo.ivms8700.widget;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * A row of tabs for the pages of a ViewPager, one per page, showing the icon that the adapter, a
 * PageIconProvider, gives for it. Tapping a tab shows its page; the tab of the shown page is
 * selected.
 */
public class TabPageIndicator extends HorizontalScrollView implements ViewPager.OnPageChangeListener {
	private final LinearLayout tabs;
	private ViewPager viewPager;
	private ViewPager.OnPageChangeListener listener;

	public TabPageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		// Filling the viewport stretches the tab row to this view's width, where width 0 and
		// weight 1 give each tab an equal share: 4 tabs in 400 px get 100 each.
		setFillViewport(true);
		tabs = new LinearLayout(context);
		addView(tabs, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		this.listener = listener;
	}

	public void setViewPager(ViewPager viewPager, int initialPosition) {
		this.viewPager = viewPager;
		viewPager.addOnPageChangeListener(this);
		tabs.removeAllViews();
		PagerAdapter adapter = viewPager.getAdapter();
		// The adapter must be set and must implement PageIconProvider, or getCount or the cast
		// throws.
		for (int i = 0; i < adapter.getCount(); i++) {
			ImageView tab = new ImageView(getContext());
			tab.setImageResource(((PageIconProvider) adapter).getPageIconRes(i));
			tab.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			// A final copy of the index for the click listener, since i keeps changing.
			final int position = i;
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					TabPageIndicator.this.viewPager.setCurrentItem(position);
				}
			});
			tabs.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
		}
		viewPager.setCurrentItem(initialPosition);
		// ViewPager reports onPageSelected only when the page changes, so the starting tab is also
		// selected directly.
		selectTab(initialPosition);
	}

	private void selectTab(int position) {
		for (int i = 0; i < tabs.getChildCount(); i++) {
			// A position with no tab leaves every tab unselected.
			tabs.getChildAt(i).setSelected(i == position);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (listener != null) {
			listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position) {
		// Tabs are updated before the listener is told, so it already sees the new selection.
		selectTab(position);
		if (listener != null) {
			listener.onPageSelected(position);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (listener != null) {
			listener.onPageScrollStateChanged(state);
		}
	}
}
