/*
 * Displays a bundled HTML document in a WebView with JavaScript enabled. The document is chosen by
 * the int "licence" extra that AboutActivity sends: 0 loads the user license agreement from a
 * Chinese or English asset, and 1 loads the open source notice. The title text follows the same
 * choice, and the back button finishes the screen.
 */
package com.pelnezo.ivms8700.more;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.widget.TextView;

import com.pelnezo.ivms8700.R;
import com.pelnezo.ivms8700.base.BaseActivity;

/** 显示许可协议的webview*/
	public class LicenseWebviewActivity extends BaseActivity implements OnClickListener{
		/** 展示内容的WebView */
		private WebView mWebView;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.license_webview_activity);
			initViews();
		}
		/** 初始化view */
		private void initViews() {
			View mBack = findViewById(R.id.title_back);
			mBack.setVisibility(View.VISIBLE);
			TextView mTitle=(TextView)findViewById(R.id.title_title);
			// Default title, replaced below when licence is 0 or 1; any other value keeps this
			// title and loads no page.
			mTitle.setText(R.string.kOpenSourceSoftware);
			findViewById(R.id.title_operation).setVisibility(View.INVISIBLE);
			mWebView=(WebView)findViewById(R.id.license_webview);
			mWebView.getSettings().setJavaScriptEnabled(true);
			mBack.setOnClickListener(this);
			int licence=getIntent().getExtras().getInt("licence");
			if (licence==0) {
				// Picks the Chinese asset by the country code "CN", whereas AboutActivity checks
				// the language. For example, a zh_TW locale gets the Chinese page there but the
				// English asset here.
				if(getResources().getConfiguration().locale.getCountry().equals("CN")){
					 mWebView.loadUrl("file:///android_asset/UserPermission_CN_20170424.htm");
				}else{
					mWebView.loadUrl("file:///android_asset/UserPermission_EN_20170424.htm");
				}
				mTitle.setText(getResources().getString(R.string.kLicenseAgreement));
			}else if(licence==1){
				mWebView.loadUrl("file:///android_asset/AndroidLicense.htm");
				mTitle.setText(getResources().getString(R.string.kOpenSourceSoftware));
			}
		}
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.title_back:
				finish();
				break;

			default:
				break;
			}
		}

	}
