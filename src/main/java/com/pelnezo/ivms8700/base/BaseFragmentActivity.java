/*
 * FragmentActivity base with the same lifecycle steps as BaseActivity (list registration, language
 * check, lock check, progress dismissal), plus a two-tab switcher in the title bar. initBaseView
 * binds the views and attaches one shared click listener and one shared touch listener to both tab
 * labels. setTabTitles shows the tab bar in place of the title and selects tab one. A click
 * restyles both tabs, updates tabOneEnabled/tabTwoEnabled and calls the onTabSelected hook. The
 * touch listener reads those flags to swallow taps on the tab that is already selected.
 */
package com.pelnezo.ivms8700.base;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnezo.ivms8700.R;
import com.pelnezo.ivms8700.application.MyApplication;
import com.pelnezo.ivms8700.login.SplashActivity;
import com.pelnezo.ivms8700.util.DeviceUtil;
import com.pelnezo.ivms8700.util.LanguageUtils;
import com.pelnezo.ivms8700.util.PatternLockUtils;
import com.pelnezo.ivms8700.util.ProgressDialogUtil;

public class BaseFragmentActivity extends FragmentActivity {

	//初始化基础控件
	protected TextView titleView;
	protected View backView;
	protected ImageView rightImageView;
	protected TextView rightTextView;
	protected View tabBarView;
	protected TextView tabTextOne;
	protected TextView tabTextTwo;

	protected Activity activity;
	/**
	 * Tab one starts selected. selectTabOne and selectTabTwo always set both flags together, so
	 * exactly one is true after either call.
	 */
	protected boolean tabOneEnabled = true;
	protected boolean tabTwoEnabled = false;
	private final TabClickListener tabClickListener = new TabClickListener();
	private TabTouchListener tabTouchListener = new TabTouchListener();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.addActivity(this);
		activity = this;
		LanguageUtils.restartOnLanguageChange(this, SplashActivity.class);
	}

	/**
	 * Call after setContentView. The layout must contain tv_tab01 and tv_tab02, or setting the
	 * listeners throws NullPointerException.
	 */
	protected void initBaseView() {
		// 标题初始化
		titleView = (TextView) findViewById(R.id.title_title);
		// 返回键
		backView = findViewById(R.id.title_back);
		// 右边图片
		rightImageView = (ImageView) findViewById(R.id.title_ic_right);
		// 右边文字
		rightTextView = (TextView) findViewById(R.id.title_txt_right);
		// tab切换
		tabBarView = (View) findViewById(R.id.lin_tab_change);
		tabTextOne = (TextView) findViewById(R.id.tv_tab01);
		tabTextTwo = (TextView) findViewById(R.id.tv_tab02);
		tabTextOne.setOnClickListener(tabClickListener);
		tabTextTwo.setOnClickListener(tabClickListener);
		tabTextOne.setOnTouchListener(tabTouchListener);
		tabTextTwo.setOnTouchListener(tabTouchListener);
	}

	/**
	 * A null array or one with fewer than two entries keeps the current label texts, and entries
	 * past index 1 are ignored. The call always ends with tab one styled as selected, but it does
	 * not call onTabSelected.
	 */
	protected void setTabTitles(String[] tabTitles){
		tabBarView.setVisibility(View.VISIBLE);
		titleView.setVisibility(View.GONE);
		if(tabTitles != null && tabTitles.length >= 2){
			tabTextOne.setText(tabTitles[0]);
			tabTextTwo.setText(tabTitles[1]);
		}
		selectTabOne();
	}

	/**
	 * Besides restyling, this sets the flags that TabTouchListener reads. Calling it directly does
	 * not fire onTabSelected.
	 */
	protected void selectTabOne() {
		DeviceUtil.hideKeyboard(this);
		tabTextOne.setBackgroundResource(R.drawable.shape_tab01_item_sel);
		tabTextTwo.setBackgroundResource(R.drawable.shape_tab02_item_def);
		tabTextOne.setTextColor(this.getResources().getColorStateList(R.color.common_title_bg));
		tabTextTwo.setTextColor(this.getResources().getColorStateList(R.color.white));
		tabOneEnabled = true;
		tabTwoEnabled = false;
	}

	protected void selectTabTwo() {
		DeviceUtil.hideKeyboard(this);
		tabTextOne.setBackgroundResource(R.drawable.shape_tab01_item_def);
		tabTextTwo.setBackgroundResource(R.drawable.shape_tab02_item_sel);
		tabTextOne.setTextColor(this.getResources().getColorStateList(R.color.white));
		tabTextTwo.setTextColor(this.getResources().getColorStateList(R.color.common_title_bg));
		tabOneEnabled = false;
		tabTwoEnabled = true;
	}

	/**
	 * Empty hook for subclasses. It gets 0 for tab one and 1 for tab two, and runs after the
	 * styles and flags are already updated.
	 */
	protected void onTabSelected(int index){

	}

	/**
	 * Returning true on ACTION_DOWN consumes the touch, so the view never reaches its click
	 * handling. With tab one selected, pressing tv_tab01 returns true and nothing happens.
	 * Pressing tv_tab02 returns false, so the click goes through to selectTabTwo and
	 * onTabSelected(1).
	 */
	protected class TabTouchListener implements View.OnTouchListener {
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				if (view == tabTextOne || view == tabTextTwo) {
					return view == tabTextOne ? tabOneEnabled : tabTwoEnabled;
				}
			}
			return false;
		}
	}

	protected class TabClickListener implements View.OnClickListener{

		public TabClickListener() {
		}

		@Override
		public void onClick(View view) {
			// The lin_tab01 and lin_tab02 ids map to the same tabs as the text views, so this
			// listener gives the same result if a subclass sets it on those views.
			switch (view.getId()) {
				case R.id.lin_tab01:
				case R.id.tv_tab01:
					selectTabOne();
					onTabSelected(0);
					break;
				case R.id.lin_tab02:
				case R.id.tv_tab02:
					selectTabTwo();
					onTabSelected(1);
					break;
				default :
					break;
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		PatternLockUtils.showLockIfNeeded();
	}

	@Override
	protected void onDestroy() {
		ProgressDialogUtil.dismissProgress();
		MyApplication.removeActivity(activity);
		super.onDestroy();
	}

}
