/*
 * Lets a user change their password, and checks it against the platform's minimum strength before
 * anything is sent. On open it resolves the user name, builds the form and asks the server for the
 * required level; while the new password is typed, its strength is rated and shown. On submit,
 * checked input goes one of two ways. When the starting intent carried KEY_USER_NAME, the change
 * goes through a login request whose reply logs the user in and opens the main screen. Otherwise
 * it is sent with the stored session, and on success the user is logged out and sent to the login
 * screen. Network callbacks post message codes to ResultHandler, which drives the progress dialog,
 * toasts, hint text and navigation on the main thread.
 */
package com.pelnezo.ivms8700.more;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pelnezo.ivms8700.R;
import com.pelnezo.ivms8700.application.MyApplication;
import com.pelnezo.ivms8700.base.BaseActivity;
import com.pelnezo.ivms8700.config.ApiConfig.ApiUrls;
import com.pelnezo.ivms8700.http.ActivityResponseHandler;
import com.pelnezo.ivms8700.http.ApiClient;
import com.pelnezo.ivms8700.login.LoginActivity;
import com.pelnezo.ivms8700.login.LoginHelper;
import com.pelnezo.ivms8700.login.VersionManager;
import com.pelnezo.ivms8700.login.bean.FetchPswdLevelResponse;
import com.pelnezo.ivms8700.login.bean.LoginBody;
import com.pelnezo.ivms8700.main.MainActivity;
import com.pelnezo.ivms8700.more.bean.LogoutBody;
import com.pelnezo.ivms8700.more.bean.PasswordChangeBody;
import com.pelnezo.ivms8700.settings.AppSettings;
import com.pelnezo.ivms8700.settings.SessionState;
import com.pelnezo.ivms8700.util.DeviceUtil;
import com.pelnezo.ivms8700.util.Logger;
import com.pelnezo.ivms8700.util.Md5Util;
import com.pelnezo.ivms8700.util.ProgressDialogUtil;
import com.pelnezo.ivms8700.widget.PasswordLevelView;
import com.pelnezo.ivms8700.util.ToastUtil;
import com.loopj.android.http.RequestParams;

import java.lang.reflect.Type;

import org.apache.http.Header;

public class PasswordChangeActivity extends BaseActivity {

	private static final String TAG = PasswordChangeActivity.class.getSimpleName();
	private EditText originPswdEdit;
	private EditText newPswdEdit;
	private EditText repeatPswdEdit;
	/**
	 * Trimmed copies of the three inputs, filled by validateInput and read by both change
	 * requests, so validation has to run before either request.
	 */
	private String originPswd;
	private String newPswd;
	private String repeatPswd;
	private PasswordLevelView levelView;
	private TextView levelNameText;
	/** 平台密码强度 */
	private int platformPswdLevel;
	private TextView levelInfoText;
	/**
	 * Message code that tells ResultHandler to show the hint for platformPswdLevel.
	 */
	private final int levelMsg = 4;
	private String username;
	/**
	 * Stays true whenever the starting intent has the KEY_USER_NAME extra, even if its value is
	 * empty, and then the login-based request is used instead of the session-based one.
	 */
	private boolean hasUserNameExtra = true;

	/**
	 * Opens the main screen and closes both this screen and any open login screen, so Back returns
	 * to neither.
	 */
	private void goToMain() {
		Intent i = new Intent(this, MainActivity.class);
		startActivity(i);
		finish();
		MyApplication.getInstance().finishActivityByName(
				LoginActivity.class.getName());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.pelnezo_more_change_pswd);

		// A missing or empty name falls back to the name saved in AppSettings, while
		// hasUserNameExtra still records only whether the extra existed.
		if (getIntent().hasExtra("KEY_USER_NAME")) {
			username = getIntent()
					.getStringExtra("KEY_USER_NAME");
		} else {
			hasUserNameExtra = false;
		}
		username = TextUtils.isEmpty(username) ? AppSettings.getInstance()
				.getName() : username;

		// Views must exist before fetchPasswordLevel, because its reply updates levelInfoText
		// through the handler.
		initViews();
		fetchPasswordLevel();
	}

	private void initViews() {
		mTitle = (TextView) findViewById(R.id.title_title);
		mTitle.setText(R.string.tx_pswd_change);
		mBack = findViewById(R.id.title_back);
		mBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mRightImg = (ImageView) findViewById(R.id.title_ic_right);
		mRightImg.setImageResource(R.drawable.iv_done);
		// The done action shows the progress dialog before a request starts; the outcomes close it
		// later through ResultHandler codes 0, 2, msgLogout or msgError.
		findViewById(R.id.title_operation).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (validateInput()) {
							handler.sendEmptyMessage(msgUploading);
							if (hasUserNameExtra) {
								changePasswordWithLogin();
							} else {
								changePasswordWithSession();
							}
						}
					}
				});

		levelInfoText = (TextView) findViewById(R.id.txt_pswd_level_info);
		originPswdEdit = (EditText) findViewById(R.id.edt_pswd_origin);
		newPswdEdit = (EditText) findViewById(R.id.edt_pswd_new);
		levelView = (PasswordLevelView) findViewById(R.id.level_pswd);
		levelNameText = (TextView) findViewById(R.id.txt_level_pswd_name);
		repeatPswdEdit = (EditText) findViewById(R.id.edt_pswd_new_repeat);
		// Re-rates the new password on every text change, so levelView.getCurrentLevel() holds the
		// level of the current text when validateInput and changePasswordWithLogin read it.
		newPswdEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				PasswordLevelView.PasswordLevel level = LoginHelper.getInstance()
						.evaluatePasswordStrength(username, s.toString());
				levelView.setCurrentLevel(level);
				// The level label stays hidden until the first edit of the new password.
				if (View.GONE == levelNameText.getVisibility()) {
					levelNameText.setVisibility(View.VISIBLE);
				}
				levelNameText.setText(level.label);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
	}

	/**
	 * Asks the server for the minimum password level. Only a parsed reply with status 200 stores
	 * the level and posts levelMsg; a failed request, a parse failure or any other status leaves
	 * platformPswdLevel at its int default 0 and the hint text unchanged.
	 */
	private void fetchPasswordLevel() {
		RequestParams requestParams = new RequestParams();
		requestParams.put("mimeType", "json");
		String url = String.format(ApiUrls.fetchPasswordLevelUrl,
				ApiUrls.getBaseHost());
		Logger.debug(TAG, "url--->" + url + "?" + requestParams.toString());

		ApiClient apiClient = ApiClient.getInstance();
		apiClient.postWithParams(url, requestParams,
				new ActivityResponseHandler(curActivityInstance) {

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {

						super.onFailure(statusCode, headers, responseString,
								throwable);
						Logger.debug(TAG, "onFailure response--->" + responseString);

					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							String responseString) {

						super.onSuccess(statusCode, headers, responseString);
						Logger.debug(TAG, "onSuccess response--->" + responseString);
						FetchPswdLevelResponse response = null;
						try {
							// The body is parsed as JSON with Gson; any exception is logged and
							// leaves response null, which the status check below then skips.
							Type type = new TypeToken<FetchPswdLevelResponse>() {
							}.getType();
							response = new Gson().fromJson(responseString, type);
						} catch (Exception e) {
							Logger.debug(TAG, e.getMessage());
							e.printStackTrace();
						}

						if (response != null
								&& 200 == response
										.getStatus()) {
							// 简单解析一下就行
							FetchPswdLevelResponse.Params params = response
									.getParams();
							// A reply without params still posts levelMsg, so the hint is shown
							// for whatever level is held, 0 if it was never set.
							if (params != null)
								platformPswdLevel = params
										.getPlatformPasswordLevel();
							handler.sendEmptyMessage(levelMsg);
						}
					}
				});
	}

	private String extractHost(String serverAddr) {
		String host = null;
		if (!Md5Util.isBlank(serverAddr)) {
			int index = serverAddr.lastIndexOf("/");
			if (index != -1) {
				int indexPort = serverAddr.lastIndexOf(":");
				// a colon before the last slash belongs to the scheme, not to a port
				if (indexPort == -1 || indexPort < index) {
					host = serverAddr.substring(index + 1);
				} else {
					host = serverAddr.substring(index + 1, indexPort);

				}
			}
		}
		return host;
	}

	/**
	 * 请求登录的接口来修改密码
	 */
	protected void changePasswordWithLogin() {
		// The address is read before the request so the success callback can save it and add its
		// host to the saved address list.
		String serverAddr = AppSettings.getInstance().getServerAddr();
		RequestParams requestParams = new RequestParams();
		requestParams.put("username", username);
		// Both passwords are sent as Md5Util.md5 digests of the trimmed input.
		requestParams.put("oldPassword", Md5Util.md5(originPswd));
		requestParams.put("newPassword", Md5Util.md5(newPswd));
		// This level is the rating of the text last typed, which validateInput has already
		// compared with the platform minimum.
		requestParams.put("passwordLevel",
				levelView.getCurrentLevel());
		requestParams.put("mac", DeviceUtil.getMacAddress(this));
		requestParams.put("loginAddr", extractHost(serverAddr));
		String url = String.format(ApiUrls.loginModifyPasswordUrl,
				ApiUrls.getBaseHost());
		Logger.debug("debug", "url--->" + url);

		ApiClient apiClient = ApiClient.getInstance();
		apiClient.postWithParams(url, requestParams,
				new ActivityResponseHandler(curActivityInstance) {

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {

						super.onFailure(statusCode, headers, responseString,
								throwable);
						Logger.debug(TAG, "onFailure response--->" + responseString);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							String responseString) {
						Logger.debug(TAG, "onSuccess response--->" + responseString);
						super.onSuccess(statusCode, headers, responseString);
						// A reply containing status 206 stops here: nothing is parsed and no toast
						// or handler message follows.
						if (responseString.contains("<Status>206</Status>"))
							return;
						// The XML reply is read as a login body; a null result is reported as
						// unreadable data.
						LoginBody response = (LoginBody) ApiClient.getInstance()
								.fromXml(responseString, LoginBody.class);

						if (response == null) {
							handler.sendEmptyMessage(0);
							ToastUtil.showShortToast(PasswordChangeActivity.this, R.string.getDataErr);
						} else {
							// 登陆不成功
							if (response.getParams() == null) {
								handler.sendEmptyMessage(0);
								switch (response.getStatus()) {
								case 231:
									if (Md5Util.isBlank(response
											.getDescription()))
										ToastUtil.showShortToast(PasswordChangeActivity.this,
												R.string.getDataErr);
									else
										ToastUtil.showShortToast(PasswordChangeActivity.this,
												response.getDescription());
									break;
								case 207:
									ToastUtil.showShortToast(PasswordChangeActivity.this,
											R.string.serverErr);
									break;
								default:
									if (Md5Util.isBlank(response
											.getDescription()))
										ToastUtil.showShortToast(PasswordChangeActivity.this,
												R.string.loginErr);
									else
										ToastUtil.showShortToast(PasswordChangeActivity.this,
												response.getDescription());
									break;
								}

								return;
							}

							// Params without a session ID count as a failure as well.
							if (Md5Util.isBlank(response.getParams()
									.getSessionID())) {
								handler.sendEmptyMessage(0);
								ToastUtil.showShortToast(PasswordChangeActivity.this, R.string.getDataErr);
								return;
							}

							// On success the new credentials and session replace the stored ones.
							// The password is saved as the same digest that was sent, the level is
							// rated again from newPswd, auto-login is turned on, and the login
							// params, version, platform ID and model are taken from the reply.
							AppSettings.getInstance().setServerAddr(serverAddr);
							AppSettings.getInstance().setPswLevel(
									LoginHelper
											.getInstance()
											.evaluatePasswordStrength(username,
													newPswd).value);// 记住当前选中的密码等级
							AppSettings.getInstance().setPsw(
									Md5Util.md5(newPswd));
							AppSettings.getInstance().setName(username);
							AppSettings.getInstance().setServerAddr(
									ApiUrls.getBaseHost());
							AppSettings.getInstance().setSessionId(
									response.getParams().getSessionID());
							AppSettings.getInstance().setAutoLogin(true);
							AppSettings.getInstance().addServerAddress(
									extractHost(serverAddr));
							SessionState.getInstance().setLoginData(
									response.getParams());
							VersionManager.getInstance().parseVersionInfo(
									response.getParams().getVersion());
							AppSettings.getInstance().setPlatformId(
									response.getParams().getPlatformId());
							AppSettings.getInstance().setModel(
									response.getParams().getModel());

							// Code 2 closes the dialog and opens the main screen.
							handler.sendEmptyMessage(2);
						}
					}
				});

	}

	/**
	 * 请求获取session来修改密码
	 */
	protected void changePasswordWithSession() {
		// Without a stored session no request is made, and code 0 closes the progress dialog that
		// the done action opened.
		String sessionId = AppSettings.getInstance().getSessionId();
		if (Md5Util.isBlank(sessionId)) {
			ToastUtil.showLongToast(curActivityInstance.getApplicationContext(),
					curActivityInstance.getApplicationContext().getString(
							R.string.txtExceptionOper));
			handler.sendEmptyMessage(0);
			return;
		}
		RequestParams requestParams = new RequestParams();
		requestParams.put("sessionID", sessionId);
		requestParams.put("oldPassword", Md5Util.md5(originPswd));
		requestParams.put("newPassword", Md5Util.md5(newPswd));
		String url = String.format(ApiUrls.modifyPasswordUrl,
				ApiUrls.getBaseHost());
		Logger.debug("debug", "url--->" + url);

		ApiClient apiClient = ApiClient.getInstance();
		apiClient.postWithParams(url, requestParams,
				new ActivityResponseHandler(curActivityInstance) {

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {

						super.onFailure(statusCode, headers, responseString,
								throwable);
						Logger.debug(TAG, "onFailure response--->" + responseString);
						// msgError without data only closes the dialog.
						handler.sendEmptyMessage(msgError);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							String responseString) {
						Logger.debug(TAG, "onSuccess response--->" + responseString);
						super.onSuccess(statusCode, headers, responseString);
						if (responseString.contains("<Status>206</Status>"))
							return;
						PasswordChangeBody response = (PasswordChangeBody) ApiClient
								.getInstance().fromXml(responseString,
										PasswordChangeBody.class);

						if (response == null) {
							handler.sendEmptyMessage(msgError);
							ToastUtil.showShortToast(PasswordChangeActivity.this, R.string.getDataErr);
						} else {
							// Status 200 posts msgLogout. Any other status passes the server's
							// description to msgError under "info", and ResultHandler shows it as
							// a toast.
							if (response.getStatus() == 200) {
								handler.sendEmptyMessage(msgLogout);
							} else {
								Message msg = Message.obtain();
								msg.what = msgError;
								Bundle bundle = new Bundle();
								bundle.putString("info",
										response.getDescription());
								msg.setData(bundle);
								handler.sendMessage(msg);
							}
						}
					}
				});

	}

	/**
	 * 密码修改成功后 清除用户记住的信息
	 */
	private void logout() {
		// After a successful change, clears the login and returns to the login screen. The logout
		// request is only queued here: the session, the auto-login flag and the saved password are
		// cleared, and the login screen is started, straight away, and the reply later shows
		// either the success or the failure toast. With no stored session only a toast is shown
		// and nothing is cleared.
		try {
			String sessionId = AppSettings.getInstance().getSessionId();
			if (Md5Util.isBlank(sessionId)) {
				ToastUtil.showLongToast(curActivityInstance.getApplicationContext(),
						curActivityInstance.getApplicationContext().getString(
								R.string.txtExceptionOper));
			} else {
				RequestParams requestParams = new RequestParams();
				requestParams.put("sessionID", sessionId);
				String url = String.format(ApiUrls.logoutUrl,
						ApiUrls.getBaseHost());
				Logger.debug(TAG, "url--->" + url);

				ApiClient apiClient = ApiClient.getInstance();
				apiClient.postWithParams(url, requestParams,
						new ActivityResponseHandler(curActivityInstance) {

							@Override
							public void onFailure(int statusCode,
									Header[] headers, String responseString,
									Throwable throwable) {

								super.onFailure(statusCode, headers,
										responseString, throwable);
								Logger.debug(TAG, "onFailure response--->" + responseString);
								showLogoutFailed();
							}

							@Override
							public void onSuccess(int statusCode,
									Header[] headers, String responseString) {
								Logger.debug(TAG, "onSuccess response--->" + responseString);
								super.onSuccess(statusCode, headers,
										responseString);
								if (responseString.contains("<Status>206</Status>"))
									return;
								LogoutBody response = (LogoutBody) ApiClient
										.getInstance().fromXml(responseString,
												LogoutBody.class);

								if (response == null) {
									showLogoutFailed();
								} else {
									if (response.getStatus() == 200) {
										showChangeSuccess();
									} else {
										showLogoutFailed();
									}
								}
							}
						});
				AppSettings.getInstance().setSessionId("");
				AppSettings.getInstance().setAutoLogin(false);
				AppSettings.getInstance().setPsw("");
				Intent intent = new Intent(
						curActivityInstance.getApplicationContext(),
						LoginActivity.class);
				intent.putExtra("isLogout", true);
				curActivityInstance.startActivity(intent);
				MyApplication.exitApp();
			}
		} catch (Exception e) {
			// Any exception here is only printed, so the user sees no message for it.
			e.printStackTrace();
		}
	}

	private void showLogoutFailed() {
		ToastUtil.showLongToast(curActivityInstance.getApplicationContext(),
				curActivityInstance.getApplicationContext().getString(
						R.string.logout_failed));
	}

	private void showChangeSuccess() {
		ToastUtil.showLongToast(curActivityInstance.getApplicationContext(),
				curActivityInstance.getApplicationContext().getString(
						R.string.change_pswd_success_and_relogin));
	}

	/**
	 * Message codes for ResultHandler; together with 0, 2 and levelMsg they must stay distinct, or
	 * the switch's duplicate case labels will not compile.
	 */
	private final int msgLogout = 17;
	private final int msgError = 18;
	private final int msgUploading = 19;
	/**
	 * Created with the activity on the main thread, so it handles messages there, and network
	 * callbacks can post UI work to it.
	 */
	private final ResultHandler handler = new ResultHandler();

	@SuppressLint("HandlerLeak")
	private class ResultHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// 0 closes the dialog, 2 also opens the main screen, levelMsg sets the hint, msgLogout
			// runs logout, msgError closes the dialog and shows any "info" text, and msgUploading
			// opens the dialog.
			switch (msg.what) {
			case 0:
				ProgressDialogUtil.dismissProgress();
				break;
			case 2:
				ProgressDialogUtil.dismissProgress();
				goToMain();
				break;
			case levelMsg:
				int str_res = R.string.change_pswd_info_low;
				// Level 2 picks the high hint and 1 the mid hint; any other value, including the
				// default 0, keeps the low hint.
				switch (platformPswdLevel) {
				case 2:
					str_res = R.string.change_pswd_info_high;
					break;
				case 1:
					str_res = R.string.change_pswd_info_mid;
					break;
				default:
					break;
				}
				levelInfoText.setText(getResources().getString(str_res));
				break;
			case msgLogout:
				logout();
				// The dialog is closed right after logout queues its request, without waiting for
				// the reply.
				ProgressDialogUtil.dismissProgress();
				break;
			case msgError:
				ProgressDialogUtil.dismissProgress();
				Bundle bundle = msg.getData();
				String info = null;
				// Messages sent with sendEmptyMessage carry no "info" entry, so for them only the
				// dialog closes.
				if (null != bundle) {
					info = (String) bundle.get("info");
				}
				if (null != info) {
					ToastUtil.showShortToast(curActivityInstance, info);
				}
				break;
			case msgUploading:
				ProgressDialogUtil.showProgress(curActivityInstance,
						R.string.change_pswd_uploading);
				break;
			default:
				break;
			}
		}

	}

	/**
	 * Checks the fields in order and stops at the first failure with a toast: first any field that
	 * is empty after trimming, then a repeat that differs from the new password, then a rated
	 * level below platformPswdLevel. Because of the trimming, leading and trailing spaces are not
	 * part of the password that is hashed and sent.
	 */
	private boolean validateInput() {
		originPswd = originPswdEdit.getText().toString().trim();
		newPswd = newPswdEdit.getText().toString().trim();
		repeatPswd = repeatPswdEdit.getText().toString().trim();
		if (originPswd.isEmpty() || newPswd.isEmpty() || repeatPswd.isEmpty()) {
			Logger.debug(TAG, "strOriginPswd.isEmpty() || strNewPswd.isEmpty() || strNewPswdConfirm.isEmpty()");
			ToastUtil.showShortToast(this, R.string.change_pswd_not_input);
			return false;
		}
		if (!newPswd.equals(repeatPswd)) {
			Logger.debug(TAG, "not the same new pawd!");
			ToastUtil.showShortToast(this, R.string.change_pswd_new_pswd_not_same);
			return false;
		}
		// Until the level fetch succeeds, the rated level is compared with 0, the int default of
		// platformPswdLevel.
		if (levelView.getCurrentLevel() < platformPswdLevel) {
			Logger.debug(TAG, "pswd level < curPlatformPswdLevel!");
			ToastUtil.showShortToast(
					this,
					String.format(getResources().getString(
							R.string.change_pswd_level_toast),
							LoginHelper.getInstance().getServerUrl(
									platformPswdLevel)));
			return false;
		}
		return true;
	}
}
