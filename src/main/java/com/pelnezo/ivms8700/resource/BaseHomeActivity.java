/*
 * Base screen for a two-tab resource list. A ViewPager shows pages, and two tab headers above it
 * mirror the current page. The pages come from HomePagerAdapter.setPages, and startChildActivity
 * can supply them as the decor views of child activities run by a LocalActivityManager. Tab taps
 * move the pager. Page changes, whether from a tap or a swipe, restyle the tabs through
 * selectTab01 or selectTab02, so the highlight follows the visible page. onCreate creates the
 * manager before initViews, and onDestroy removes every child activity.
 */
package com.pelnezo.ivms8700.resource;

import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnezo.ivms8700.R;
import com.pelnezo.ivms8700.base.BaseActivity;
import com.pelnezo.ivms8700.util.DeviceUtil;
import com.pelnezo.ivms8700.util.ProgressDialogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 资源列表界面基类
 * 
 */
@SuppressWarnings("deprecation")
public class BaseHomeActivity extends BaseActivity {
	/** Activity管理器 */
	protected LocalActivityManager activityManager = null;
	protected ViewPager viewPager;
	/** 页卡内容 */
	protected ArrayList<View> pageViews = new ArrayList<View>();
	/** 标签根布局 */
	protected LinearLayout tab01Layout, tab02Layout;
	/**
	 * Label of the first tab. initViews reads it during onCreate, so a subclass must change it in
	 * a field initializer or before calling super.onCreate.
	 */
	protected int tab01Title = R.string.audio_res;
	/**
	 * The adapter starts with an empty page list, giving the pager a count of 0 until setPages
	 * supplies views.
	 */
	protected HomePagerAdapter pagerAdapter = new HomePagerAdapter();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pelnezo_common_home);
		// true puts the manager in single mode, which keeps at most one child activity resumed at
		// a time.
		activityManager = new LocalActivityManager(this, true);
		// This must run before startChildActivity. Passing savedInstanceState lets the manager
		// restore its children's state.
		activityManager.dispatchCreate(savedInstanceState);
		// Runs after setContentView because every findViewById here needs the inflated layout.
		initViews();
	}

	protected void initViews() {
		mTitle = (TextView) findViewById(R.id.title_title);
		mTitle.setVisibility(View.GONE);
		lin_tab_change = findViewById(R.id.lin_tab_change);
		lin_tab_change.setVisibility(View.VISIBLE);
		tv_tab01 = (TextView) findViewById(R.id.tv_tab01);
		tv_tab01.setText(tab01Title);
		tab01Layout = (LinearLayout) findViewById(R.id.lin_tab01);
		// The layout and its label both get a listener with the same index, so a tap on either
		// switches to that tab.
		tab01Layout.setOnClickListener(new TabClickListener(0));
		tv_tab01.setOnClickListener(new TabClickListener(0));
		tv_tab02 = (TextView) findViewById(R.id.tv_tab02);
		tv_tab02.setText(R.string.my_collect);
		tab02Layout = (LinearLayout) findViewById(R.id.lin_tab02);
		tab02Layout.setOnClickListener(new TabClickListener(1));
		tv_tab02.setOnClickListener(new TabClickListener(1));
		// Styles the first tab as selected, which matches setCurrentItem(0) below.
		selectTab01();
		mBack = findViewById(R.id.title_back);
		mBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				back();
			}
		});
		// INVISIBLE hides the operation button but keeps its space, so the title bar layout does
		// not shift.
		findViewById(R.id.title_operation).setVisibility(View.INVISIBLE);

		viewPager = (ViewPager) findViewById(R.id.viewpage);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setCurrentItem(0);
		viewPager.setOnPageChangeListener(new PageChangeListener());
	}

	/**
	 * 返回
	 */
	protected void back() {
		DeviceUtil.hideKeyboard(this);
		finish();
	}

	@Override
	protected void onDestroy() {
		// Closes any progress dialog still showing so it is not left attached to a finished
		// activity.
		ProgressDialogUtil.dismissProgress();
		// Destroys the child activities started through startChildActivity.
		activityManager.removeAllActivities();
		super.onDestroy();
	}

	protected void selectTab01() {
		DeviceUtil.hideKeyboard(this);
		tv_tab01.setBackgroundResource(R.drawable.shape_tab01_item_sel);
		tv_tab02.setBackgroundResource(R.drawable.shape_tab02_item_def);
		tv_tab01.setTextColor(getResources().getColorStateList(
				R.color.common_title_bg));
		tv_tab02.setTextColor(getResources().getColorStateList(R.color.white));
	}

	protected void selectTab02() {
		DeviceUtil.hideKeyboard(this);
		tv_tab01.setBackgroundResource(R.drawable.shape_tab01_item_def);
		tv_tab02.setBackgroundResource(R.drawable.shape_tab02_item_sel);
		tv_tab01.setTextColor(getResources().getColorStateList(R.color.white));
		tv_tab02.setTextColor(getResources().getColorStateList(
				R.color.common_title_bg));
	}

	/** ViewPager适配器 */
	public class HomePagerAdapter extends PagerAdapter {
		private List<View> pages = new ArrayList<View>();

		/**
		 * Replaces the list without notifying the pager; a new page count shows only after
		 * notifyDataSetChanged is called.
		 */
		public void setPages(List<View> pages) {
			this.pages = pages;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// With a null or empty list there is no view to remove.
			if (pages != null && pages.size() != 0) {
				((ViewPager) container).removeView(pages.get(position));
			}
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Identity comparison works because instantiateItem returns the page view itself as
			// the key.
			return view == object;
		}

		@Override
		public int getCount() {
			// A null page list counts as 0 pages.
			return pages == null ? 0 : pages.size();
		}

		@Override
		public Object instantiateItem(View container, int position) {
			Object obj = null;
			// With no pages nothing is added and null is returned as the key.
			if (pages != null && pages.size() != 0) {
				((ViewPager) container).addView(pages.get(position));
				obj = pages.get(position);
			}
			return obj;
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}

		@Override
		public Parcelable saveState() {
			// No adapter state is saved, and restoreState ignores what it is given.
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}
	}

	/** Tab切换监听 */
	protected class TabClickListener implements View.OnClickListener {
		private int tabIndex = 0;

		public TabClickListener(int index) {
			this.tabIndex = index;
		}

		@Override
		public void onClick(View v) {
			// Moving the pager first means onPageSelected also fires when the page changes, and it
			// applies the same styling as the switch below.
			viewPager.setCurrentItem(tabIndex);
			// The style is chosen from the clicked view's id, not from tabIndex; a view with any
			// other id changes the page but not the styles.
			switch (v.getId()) {
			case R.id.lin_tab01:
			case R.id.tv_tab01:
				selectTab01();
				break;
			case R.id.lin_tab02:
			case R.id.tv_tab02:
				selectTab02();
				break;
			}
		}
	}

	/** ViewPager换页监听 */
	protected class PageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int arg0) {
			// Only pages 0 and 1 map to tabs, so selecting any other page leaves the tab styles
			// unchanged.
			switch (arg0) {
			case 0:
				selectTab01();
				break;
			case 1:
				selectTab02();
				break;
			}
		}
	}

	/**
	 * 启动子Activity，返回其根视图
	 */
	protected View startChildActivity(String id, Intent intent) {
		// The child runs inside activityManager under the given id, and its window's decor view is
		// returned for use as a pager page.
		View window = activityManager.startActivity(id, intent)
				.getDecorView();
		return window;
	}
}
