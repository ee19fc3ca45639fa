/*
 * Base activity that adds each instance to the application's activity list on creation and removes
 * it on destruction. On creation it also calls LanguageUtils.restartOnLanguageChange with the
 * splash screen class, and on every resume it calls PatternLockUtils.showLockIfNeeded. Subclasses
 * call initeBaseView to bind the shared title bar and tab views.
 */
package com.pelnezo.ivms8700.base;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnezo.ivms8700.R;
import com.pelnezo.ivms8700.application.MyApplication;
import com.pelnezo.ivms8700.login.SplashActivity;
import com.pelnezo.ivms8700.util.LanguageUtils;
import com.pelnezo.ivms8700.util.PatternLockUtils;
import com.pelnezo.ivms8700.util.ProgressDialogUtil;

public class BaseActivity extends Activity {
	// 初始化view
	protected View mBack = null;
	protected ImageView mRightImg = null;
	protected TextView mRightText = null;
	protected TextView mTitle = null;
	// 导航视图
	protected View mTitleBar = null;
	// tab切换
	protected TextView tv_tab01 = null;
	protected TextView tv_tab02 = null;
	protected View lin_tab_change = null;
	protected Activity curActivityInstance = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.addActivity(this);
		curActivityInstance = this;
		LanguageUtils.restartOnLanguageChange(this, SplashActivity.class);

	}

	/**
	 * Call after setContentView. findViewById returns null for any id missing from the layout, so
	 * each of these fields may be null and subclasses must check before use.
	 */
	protected void initeBaseView() {
		// 标题初始化
		mTitle = (TextView) findViewById(R.id.title_title);
		// 返回键
		mBack = (View) findViewById(R.id.title_back);
		// 右边图片
		mRightImg = (ImageView) findViewById(R.id.title_ic_right);
		// 右边文字
		mRightText = (TextView) findViewById(R.id.title_txt_right);
		// tab切换
		lin_tab_change = (View) findViewById(R.id.lin_tab_change);
		tv_tab01 = (TextView) findViewById(R.id.tv_tab01);
		tv_tab02 = (TextView) findViewById(R.id.tv_tab02);
	}

	@Override
	protected void onResume() {
		super.onResume();
		PatternLockUtils.showLockIfNeeded();
	}

	@Override
	protected void onDestroy() {
		ProgressDialogUtil.dismissProgress();
		// Uses the instance saved in onCreate, which is this same activity, so the entry added by
		// addActivity is the one removed.
		MyApplication.removeActivity(curActivityInstance);
		super.onDestroy();
	}

}
