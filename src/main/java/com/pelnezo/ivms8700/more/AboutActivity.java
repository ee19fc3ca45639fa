/*
 * Shows the about screen: a title bar with a back button, the app name, the version text and three
 * tappable entries. initViews fills in the views and registers this activity as the click listener
 * for the entries. onClick then either opens an external web page chosen by the device language or
 * starts LicenseWebviewActivity. In the second case an int "licence" extra tells that screen which
 * document to load.
 */
package com.pelnezo.ivms8700.more;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.pelnezo.ivms8700.R;
import com.pelnezo.ivms8700.base.BaseActivity;
import com.pelnezo.ivms8700.util.DeviceUtil;
import com.pelnezo.ivms8700.util.IntentUtils;

/**
 * 关于页面
 **/
public class AboutActivity extends BaseActivity implements OnClickListener {
	private TextView appNameText;
	private TextView versionText;
	private TextView termsPrivacyText;
	private TextView openSourceText;
	private TextView endUserLicenseText;
	/**
	 * Opened when isChineseLocale returns true; any other language gets urlEnglish.
	 */
	private String urlChinese = "http://www.vendor.example/cn/about_1541.html";
	private String urlEnglish = "http://en.vendor.example/en/about.aspx?c_kind=295&c_kind2=731";
	/** 末尾用户许可协议 */
	private static int LICENCE_AGREEMENT=0;
	/** 小字/开源软件 */
	private static int LICENCE_OPEN_SOURCE=1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pelnezo_more_about);
		initViews();
	}

	private void initViews() {
		mTitle = (TextView) findViewById(R.id.title_title);
        mTitle.setText(R.string.tx_about_title);
        mBack = findViewById(R.id.title_back);
        // Back only finishes this activity and returns to whichever screen started it.
        mBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	AboutActivity.this.finish();
            }
        });
        // INVISIBLE rather than GONE, so the unused right-hand title button keeps its space in the
        // layout.
        findViewById(R.id.title_operation).setVisibility(View.INVISIBLE);
		appNameText = (TextView) findViewById(R.id.about_app_name);
		appNameText.setText(R.string.app_name);
		versionText = (TextView) findViewById(R.id.about_version_text);
        versionText.setText(DeviceUtil.getVersionText(this));
        termsPrivacyText = (TextView)findViewById(R.id.terms_privacy_textview);
        openSourceText = (TextView)findViewById(R.id.open_source_textview);
        endUserLicenseText =(TextView)findViewById(R.id.enduser_license_textview);
        termsPrivacyText.setOnClickListener(this);
        openSourceText.setOnClickListener(this);
		endUserLicenseText.setOnClickListener(this);
	}

	private boolean isChineseLocale(){
		// Tests the language code of the current configuration's locale: a locale with language
		// "zh" gives true, and "en" gives false.
		return getResources().getConfiguration().locale.getLanguage().endsWith("zh");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		/** 条款与隐私 */
		case R.id.terms_privacy_textview:
			Intent intent = new Intent();
			// A VIEW intent carrying an http URI lets the system pick an app that can display the
			// page, usually a browser.
			intent.setAction("android.intent.action.VIEW");
			Uri content_url = isChineseLocale()?Uri.parse(urlChinese):Uri.parse(urlEnglish);
			intent.setData(content_url);
			startActivity(intent);
			break;
		/** 开源软件许可*/
		case R.id.open_source_textview:
			Bundle bundle = new Bundle();
			// Both license entries open the same activity, and only the int in the bundle differs:
			// 1 here and 0 below.
			bundle.putInt("licence", LICENCE_OPEN_SOURCE);
			IntentUtils.startActivity(this, LicenseWebviewActivity.class,bundle);
			break;
		/** 末尾用户许可协议*/
		case R.id.enduser_license_textview:
			Bundle bundle1=new Bundle();
			bundle1.putInt("licence", LICENCE_AGREEMENT);
			IntentUtils.startActivity(this, LicenseWebviewActivity.class,bundle1);
			break;
		}
	}
}
