/*
 * Lets the user pick the video stream quality: the stored stream type preselects a radio button,
 * and choosing another one saves the new type, broadcasts a stream-type refresh and closes the
 * screen.
 */
package com.pelnezo.ivms8700.more;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.pelnezo.ivms8700.R;
import com.pelnezo.ivms8700.base.BaseActivity;
import com.pelnezo.ivms8700.settings.AppSettings;

public class StreamSelectActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.pelnezo_stream_select);
		initViews();
	}

	private void initViews() {
		mTitle = (TextView) findViewById(R.id.title_title);
		mTitle.setText(R.string.tx_stream);
		mBack = findViewById(R.id.title_back);
		mBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// The save icon is set but the operation area is hidden, so saving happens only through
		// the radio group.
		mRightImg = (ImageView)findViewById(R.id.title_ic_right);
		mRightImg.setImageResource(R.drawable.ic_save_white);
		findViewById(R.id.title_operation).setVisibility(View.INVISIBLE);
		// Unknown stored types show fluent. The buttons are checked before the group listener is
		// attached, so this preselection neither saves nor broadcasts.
		final RadioButton fluent = (RadioButton) findViewById(R.id.rb_fluent);
		final RadioButton standard = (RadioButton) findViewById(R.id.rb_standard);
		final RadioButton high = (RadioButton) findViewById(R.id.rb_high);
		// stream types: 1 high, 2 fluent, 3 standard
		switch (AppSettings.getInstance().getStreamType()) {
		case 1:
			high.setChecked(true);
			break;
		case 2:
			fluent.setChecked(true);
			break;
		case 3:
			standard.setChecked(true);
			break;
		default:
			fluent.setChecked(true);
			break;

		}

		RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radioGroup);
		radioGroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						int streamType;
						// Reads the group's checked id instead of the checkedId argument and maps
						// it back to the same 1/2/3 codes, falling back to 2.
						switch (group.getCheckedRadioButtonId()) {
						case R.id.rb_fluent:
							streamType = 2;
							break;
						case R.id.rb_standard:
							streamType = 3;
							break;
						case R.id.rb_high:
							streamType = 1;
							break;
						default:
							streamType = 2;
							break;
						}
						// The setting is saved before the broadcast, so any receiver that reads it
						// sees the new value.
						AppSettings.getInstance().setStreamType(streamType);
						sendBroadcast(new Intent("com.pelnezo.ivms8700.stream_type_refresh"));
						finish();
					}
				});
	}
}
