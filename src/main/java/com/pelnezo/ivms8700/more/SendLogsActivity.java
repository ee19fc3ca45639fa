/*
 * Screen for the logging switch and for mailing the app's log. A checkbox saved in AppSettings
 * sets Logger.logLevel. Tapping the email row zips the current log file and hands it to a chooser
 * of sending apps. The back arrow and the email row share onClick, which dispatches by view ID.
 */
package com.pelnezo.ivms8700.more;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.pelnezo.ivms8700.R;
import com.pelnezo.ivms8700.base.BaseActivity;
import com.pelnezo.ivms8700.settings.AppSettings;
import com.pelnezo.ivms8700.util.DateFormatType;
import com.pelnezo.ivms8700.util.Logger;
import com.pelnezo.ivms8700.util.ZipUtil;
import com.pelnezo.ivms8700.util.ToastUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

public class SendLogsActivity extends BaseActivity implements View.OnClickListener {

	private static final String TAG = SendLogsActivity.class.getSimpleName();
	private CheckBox logTypeCheckBox;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pelnezo_send_logs);
		initTitleBar();
		initLogTypeSwitch();

	}

	private void initTitleBar() {
		mTitle = (TextView) findViewById(R.id.title_title);
		mTitle.setText(R.string.tx_check_logs_title);
		mBack = findViewById(R.id.title_back);
		mBack.setOnClickListener(this);
		// The right-hand title action is made invisible, so it keeps its place in the layout but
		// cannot be seen.
		findViewById(R.id.title_operation).setVisibility(View.INVISIBLE);
	}

	private void initLogTypeSwitch() {
		findViewById(R.id.rl_email_log).setOnClickListener(this);
		logTypeCheckBox = (CheckBox) findViewById(R.id.cb_log_type_set);
		// The saved state is applied before the listener is attached, so opening the screen leaves
		// Logger.logLevel as it is.
		logTypeCheckBox.setChecked(AppSettings.getInstance().isLogCheck());
		logTypeCheckBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Checked means logging from Log.INFO up; unchecked means only Log.ERROR
						// and above.
						if (isChecked) {
							Logger.logLevel = Log.INFO;
						} else {
							Logger.logLevel = Log.ERROR;
						}
						AppSettings.getInstance().setLogCheck(isChecked);
					}
				});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_email_log:
			emailLogs();
			break;
		case R.id.title_back:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Logger.debug(TAG, "onResume");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Logger.debug(TAG, "onDestroy");
	}

	/** 选择邮件发送log打包文件 */
	private void emailLogs() {
		// Every path that does not reach the chooser shows a toast: no mounted external storage,
		// no log file, or any exception while zipping or starting the chooser.
		try {
			if (!Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				ToastUtil.showShortToast(this, R.string.sd_disable);
			} else {
				// Appending "" turns a null path into the text "null", which then fails the exists
				// check instead of throwing.
				File logFile = new File(Logger.getLogFilePath() + "");
				if (!logFile.exists()) {
					ToastUtil.showShortToast(this, R.string.file_not_exist);
				} else {
					File logZip = new File(Logger.getLogDir() + "/" + "logs_android"
							+ ".zip");// 打包后的日志名称
					// A previous archive with the same name is deleted before the new zip is
					// written.
					if (logZip.exists())
						logZip.delete();
					Collection<File> fileNeedZip = new ArrayList<File>();
					fileNeedZip.add(logFile);
					ZipUtil.zipFiles(fileNeedZip, logZip);

					// The recipient list holds only an empty string, so the user enters the
					// address in the mail app.
					String[] tos = {""};
					Intent emailIntent = new Intent(Intent.ACTION_SEND);
					// The subject is the archive name followed by a dash and the current time in
					// the DateFormatType.DD pattern.
					emailIntent.putExtra(
							Intent.EXTRA_SUBJECT,
							new StringBuffer().append(logZip.getName())
									.append("-" + Logger.formatCurrentTime(DateFormatType.DD.getPattern())).toString());
					emailIntent.putExtra(Intent.EXTRA_EMAIL, tos);
					// The zip is attached through a file Uri built from its path.
					Uri uri = Uri.fromFile(logZip);
					emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
					emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					emailIntent.setType("application/octet-stream");
					startActivity(Intent.createChooser(emailIntent, getResources()
							.getString(R.string.tx_choose_email)));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			ToastUtil.showShortToast(this, R.string.submit_fail);
		}
	}

}
