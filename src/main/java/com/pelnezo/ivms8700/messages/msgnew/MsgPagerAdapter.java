/*
 * Pages through a fixed list of ready-made views, adding a view to the pager when its page is
 * instantiated and removing it when the page is destroyed. The view itself serves as the page key,
 * and no state is saved or restored.
 */
package com.pelnezo.ivms8700.messages.msgnew;

import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * 留言pager适配器
 */
public class MsgPagerAdapter extends PagerAdapter {
	private List<View> views = new ArrayList<View>();

	public void setViews(List<View> views) {
		this.views = views;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// With a null or empty list nothing is removed; otherwise the view at the position is
		// detached from the pager.
		if (views != null && views.size() != 0) {
			((ViewPager) container).removeView(views.get(position));
		}
	}

	@Override
	public int getCount() {
		return views == null ? 0 : views.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Matches by identity because instantiateItem returns the page view itself as the key.
		return view == object;
	}

	@Override
	public Object instantiateItem(View container, int position) {
		if (views != null && views.size() != 0) {
			((ViewPager) container).addView(views.get(position));
			return views.get(position);
		} else {
			return null;
		}
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {

	}

	@Override
	public Parcelable saveState() {
		return null;
	}

	@Override
	public void startUpdate(View container) {
	}

}
