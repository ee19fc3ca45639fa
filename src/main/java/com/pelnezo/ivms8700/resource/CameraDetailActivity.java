/*
 * Shows one camera's details. onCreate sets up the title bar and views, then reads the Camera
 * passed in the Intent, requests its full info from the server and checks the local favourites
 * table. The server callback fills cameraInfo, the name, type and status labels, and the preview
 * and playback permission flags; onClick checks these before opening live view or playback. The
 * title bar's right icon toggles the camera in and out of the favourites table, keyed by camera
 * ID, current user name and server address. Leaving through back or the title back button
 * broadcasts a status refresh carrying the camera.
 */
package com.pelnezo.ivms8700.resource;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnezo.ivms8700.R;
import com.pelnezo.ivms8700.application.MyApplication;
import com.pelnezo.ivms8700.base.BaseActivity;
import com.pelnezo.ivms8700.db.DbService;
import com.pelnezo.ivms8700.db.dao.CameraCollect;
import com.pelnezo.ivms8700.door.DoorApi;
import com.pelnezo.ivms8700.http.ActivityResponseHandler;
import com.pelnezo.ivms8700.http.ApiClient;
import com.pelnezo.ivms8700.live.LiveActivity;
import com.pelnezo.ivms8700.live.bean.CameraInfo;
import com.pelnezo.ivms8700.live.bean.CameraInfoBody;
import com.pelnezo.ivms8700.playback.PlayBackActivity;
import com.pelnezo.ivms8700.resource.bean.Camera;
import com.pelnezo.ivms8700.settings.AppSettings;
import com.pelnezo.ivms8700.util.Logger;
import com.pelnezo.ivms8700.util.Md5Util;
import com.pelnezo.ivms8700.util.ToastUtil;

import java.util.List;

import org.apache.http.Header;

public class CameraDetailActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Log tag taken from the runtime class name, used when logging the server response.
	 */
	private final String logTag = getClass().getSimpleName();
	private DoorApi cameraInfoClient;
	private TextView nameView;
	private TextView typeView;
	private TextView statusView;
	private Button previewButton;
	private Button playbackButton;
	private Camera camera;
	/**
	 * Filled only by a successful server response and null until then; the preview, playback and
	 * add-to-favourites actions refuse to run while it is null.
	 */
	private CameraInfo cameraInfo;
	/**
	 * Tracks which icon is shown. It is set from the database lookup in loadCameraDetail and
	 * flipped by each successful save or delete in onClick.
	 */
	private boolean collected = false;// 当前摄像机是否已收藏
	/**
	 * Assigned only when the Intent carries a Camera, so a null value here means no camera was
	 * supplied and the favourite toggle reports failure.
	 */
	private DbService dbService;
	private boolean canPreview = false; // 是否可以预览
	private boolean canPlayback = false; // 是否可以回放

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The layout must be set before initTitleBar and initViews look up their views, and those
		// views must exist before loadCameraDetail writes to mRightImg.
		setContentView(R.layout.pelnezo_camera_detail);
		initTitleBar();
		initViews();
		loadCameraDetail();
	}

	// 初始化标题栏的相关设置
	private void initTitleBar() {
		((TextView) findViewById(R.id.title_title)).setText(R.string.tx_camera_details);
		findViewById(R.id.title_back).setOnClickListener(this);
		findViewById(R.id.title_operation).setOnClickListener(this);
		mRightImg = (ImageView) findViewById(R.id.title_ic_right);

		// Forces the right icon to 24 dp square by converting to pixels with the screen density,
		// e.g. density 2.0 gives 48 by 48 pixels.
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		float density = dm.density;
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((int) (24 * density), (int) (24 * density));
		mRightImg.setLayoutParams(layoutParams);
	}

	private void initViews() {

		nameView = (TextView) findViewById(R.id.tv_control_point_name);
		typeView = (TextView) findViewById(R.id.tv_control_point_type);
		statusView = (TextView) findViewById(R.id.tv_control_point_status);
		previewButton = (Button) findViewById(R.id.btn_preview);
		playbackButton = (Button) findViewById(R.id.btn_playback);

		previewButton.setOnClickListener(this);
		playbackButton.setOnClickListener(this);

	}

	private void loadCameraDetail() {
		try {
			// 获取Camera信息
			Intent intent = getIntent();
			// A missing extra leaves camera null and skips both the server request and the
			// favourites check, so the screen stays at its layout defaults.
			camera = (Camera) intent.getSerializableExtra("Camera");
			if (camera != null) {
				cameraInfoClient = new DoorApi();
				cameraInfoClient.getCameraDoor(camera.getID(), new ActivityResponseHandler(CameraDetailActivity.this) {
					@Override
					public void onSuccess(int statusCode, Header[] headers, String responseBody) {
						Logger.info(logTag, "onSuccess response--->" + responseBody);
						super.onSuccess(statusCode, headers, responseBody);
						// The reply body is XML. Only a parsed body with status 200 and non-null
						// params updates the screen; any other reply leaves the labels and flags
						// unchanged.
						CameraInfoBody cameraInfoBody = (CameraInfoBody) ApiClient.getInstance().fromXml(responseBody, CameraInfoBody.class);
						if (cameraInfoBody != null && cameraInfoBody.getStatus() == 200) {
							cameraInfo = cameraInfoBody.getParams();
							if (cameraInfo != null) {
								setName(cameraInfo.getName());
								setType(cameraInfo.getType());
								setStatus(cameraInfo.getIsOnline());
								parseUserCapability(cameraInfo.getUserCapability());
							}
						}
					}
				});

				// 是否是已收藏的摄像机
				dbService = DbService.getInstance();
				// Favourites are scoped per camera ID, logged-in user and server, so the same
				// camera saved under another account or server does not count as collected.
				String selection = "where ID= ? AND USER_NAME = ? AND SERVER_ADDR = ?";
				String[] selectionArgs = { camera.getID(), AppSettings.getInstance().getName(), AppSettings.getInstance().getServerAddr() };
				List<CameraCollect> collectdbs = dbService.queryCameraCollects(selection, selectionArgs);
				CameraCollect collectdb = null;
				// Only the first matching row is used; any further matches are ignored.
				if (collectdbs != null && collectdbs.size() > 0) {
					collectdb = collectdbs.get(0);
				}
				if (collectdb == null) {
					mRightImg.setImageResource(R.drawable.collect_no);
					collected = false;
				} else {
					mRightImg.setImageResource(R.drawable.collect_yes);
					collected = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 解析摄像机的用户权限
	 * 
	 * @param userCapability
	 *            用户权限
	 */
	private void parseUserCapability(String userCapability) {
		// Capability is a single code or a comma-separated list: "1" grants preview and "2" grants
		// playback, so "1,2" enables both, "2" only playback and "3" neither. This method only
		// ever sets flags to true.
		if (!Md5Util.isBlank(userCapability)) {
			if (userCapability.indexOf(",") == -1) {
				if (userCapability.equals("1")) {
					canPreview = true;
				} else if (userCapability.equals("2")) {
					canPlayback = true;
				}
			} else {
				String[] arrs = userCapability.split(",");
				for (String a : arrs) {
					if (a.equals("1")) {
						canPreview = true;
					} else if (a.equals("2")) {
						canPlayback = true;
					}
				}
			}

		}
	}

	/**
	 * 0 shows the offline text and 1 the online text; any other value leaves the label as it was.
	 */
	private void setStatus(int isOnline) {

		switch (isOnline) {
		case 0:
			statusView.setText(getResources().getString(R.string.status_outline));
			break;
		case 1:
			statusView.setText(getResources().getString(R.string.status_online));

			break;

		default:
			break;
		}

	}

	/**
	 * Maps type codes 0 to 3 onto four localized type names; other codes leave the label
	 * unchanged.
	 */
	private void setType(int type) {

		switch (type) {
		case 0:
			typeView.setText(getResources().getString(R.string.camera_type_qj));
			break;
		case 1:
			typeView.setText(getResources().getString(R.string.camera_type_bq));

			break;
		case 2:
			typeView.setText(getResources().getString(R.string.camera_type_kq));

			break;
		case 3:
			typeView.setText(getResources().getString(R.string.camera_type_yt));

			break;
		default:
			break;
		}

	}

	private void setName(String name) {

		// Blank names are skipped so the label keeps its layout default.
		if (!Md5Util.isBlank(name)) {
			nameView.setText(name);
		}
	}

	/**
	 * 销毁activity，发送广播刷新摄像机状态
	 */
	private void finishWithResult() {
		// The refresh broadcast is sent only once the detail has loaded, and only to receivers
		// holding the app's broadcast permission; finish runs either way.
		if (cameraInfo != null && camera != null) {
			Intent intent = new Intent("com.pelnezo.ivms8700.camera_status_refresh");
			intent.putExtra("Camera", camera);
			sendBroadcast(intent, MyApplication.BROADCAST_PERMISSION);
		}
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent evt) {
		// Back is consumed here so leaving by the hardware key also sends the status refresh, just
		// like the title back button.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finishWithResult();
			return true;
		} else {
			return super.onKeyDown(keyCode, evt);
		}
	}

	@Override
	public void onClick(View view) {
		try {
			switch (view.getId()) {
			case R.id.title_back:
				finishWithResult();
				break;
			case R.id.btn_preview:
				// A null cameraInfo means the detail request has not succeeded yet, which is
				// reported as a data error rather than a permission error.
				if (cameraInfo != null) {
					if (canPreview) {
						Intent liveIntent = new Intent(CameraDetailActivity.this, LiveActivity.class);
						liveIntent.putExtra("Camera", camera);
						startActivity(liveIntent);
					} else {
						ToastUtil.showShortToast(CameraDetailActivity.this, R.string.no_permission);
					}

				} else {
					ToastUtil.showShortToast(CameraDetailActivity.this, R.string.getDataErr);
				}
				break;
			case R.id.btn_playback:
				if (cameraInfo != null) {
					if (canPlayback) {
						Intent playBackIntent = new Intent(CameraDetailActivity.this, PlayBackActivity.class);
						playBackIntent.putExtra("Camera", camera);
						startActivity(playBackIntent);
					} else {
						ToastUtil.showShortToast(CameraDetailActivity.this, R.string.no_permission);
					}

				} else {
					ToastUtil.showShortToast(CameraDetailActivity.this, R.string.getDataErr);
				}
				break;
			case R.id.title_operation:
				if (collected) {
					if (dbService == null) {
						ToastUtil.showShortToast(this, R.string.cancel_collect_failed);
						return;
					}
					if (camera == null) {
						ToastUtil.showShortToast(this, R.string.cancel_collect_failed);
						return;
					}
					// The row is looked up again with the same key as in loadCameraDetail, so the
					// entity passed to deleteCameraCollect comes from the database.
					String selection = "where ID= ? AND USER_NAME = ? AND SERVER_ADDR = ?";
					String[] selectionArgs = { camera.getID(), AppSettings.getInstance().getName(), AppSettings.getInstance().getServerAddr() };
					List<CameraCollect> collectdbs = dbService.queryCameraCollects(selection, selectionArgs);
					CameraCollect collectdb = null;
					if (collectdbs != null && collectdbs.size() > 0) {
						collectdb = collectdbs.get(0);
					}
					if (collectdb == null) {
						ToastUtil.showShortToast(this, R.string.cancel_collect_failed);
						return;
					} else {
						dbService.deleteCameraCollect(collectdb);
						mRightImg.setImageResource(R.drawable.collect_no);
						collected = false;
						ToastUtil.showShortToast(this, R.string.cancel_collect_success);
					}
				} else {
					if (dbService == null) {
						ToastUtil.showShortToast(this, R.string.collect_failed);
						return;
					}
					if (cameraInfo == null) {
						ToastUtil.showShortToast(this, R.string.collect_failed);
						return;
					}
					if (Md5Util.isBlank(cameraInfo.getID())) {
						ToastUtil.showShortToast(this, R.string.collect_failed);
						return;
					}
					// The favourite is built from the server's detail, not from the Intent's
					// camera. Numeric online state and type are stored as strings, e.g. type 2
					// becomes "2".
					CameraCollect cameraCollect = new CameraCollect();
					cameraCollect.setID(cameraInfo.getID());
					cameraCollect.setName(cameraInfo.getName());
					cameraCollect.setIsOnline(cameraInfo.getIsOnline() + "");
					cameraCollect.setSysCode(cameraInfo.getSysCode());
					cameraCollect.setType(cameraInfo.getType() + "");
					cameraCollect.setUserCapability(cameraInfo.getUserCapability());
					cameraCollect.setUserName(AppSettings.getInstance().getName());
					cameraCollect.setServerAddr(AppSettings.getInstance().getServerAddr());
					dbService.saveCameraCollect(cameraCollect);
					mRightImg.setImageResource(R.drawable.collect_yes);
					collected = true;
					ToastUtil.showShortToast(this, R.string.collect_success);
				}
				// Every early return above skips this, so the list refresh is broadcast only after
				// a save or delete; unlike the status refresh it names no permission.
				sendBroadcast(new Intent("com.pelnezo.ivms8700.camera_collect_list_refresh"));
				break;
			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
