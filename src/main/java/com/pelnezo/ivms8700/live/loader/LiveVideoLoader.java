/*
 * Builds the stream source for one camera, for live view or for playback, through a chain of
 * asynchronous HTTP calls. The chain fetches camera info, then device info, and for playback it
 * then queries recordings from the MAG server. Results reach the listener set by setCallback:
 * onVideoLoaded gets a filled LocalVideo or null, and onError reports failure. cameraInfo and
 * deviceInfo are cleared when a camera request starts and filled by the response handlers, so
 * overlapping requests on one instance share them. Playback also writes the static PlaybackState
 * fields and stores the parsed segments in SessionState.
 */
package com.pelnezo.ivms8700.live.loader;

import android.app.Activity;

import com.pelnezo.ivms8700.application.MyApplication;
import com.pelnezo.ivms8700.component.b.ErrorMessages;
import com.pelnezo.ivms8700.config.ApiConfig;
import com.pelnezo.ivms8700.http.ActivityResponseHandler;
import com.pelnezo.ivms8700.http.ApiClient;
import com.pelnezo.ivms8700.live.bean.CameraInfo;
import com.pelnezo.ivms8700.live.bean.CameraInfoBody;
import com.pelnezo.ivms8700.live.bean.DeviceInfo;
import com.pelnezo.ivms8700.live.bean.DeviceInfoBody;
import com.pelnezo.ivms8700.live.bean.LocalVideo;
import com.pelnezo.ivms8700.login.bean.LoginData;
import com.pelnezo.ivms8700.login.bean.MAGServer;
import com.pelnezo.ivms8700.playback.BasePlaybackFragment;
import com.pelnezo.ivms8700.playback.PlaybackState;
import com.pelnezo.ivms8700.playback.bean.MagMessageNcgItem;
import com.pelnezo.ivms8700.playback.bean.MagMessageNcgParams;
import com.pelnezo.ivms8700.playback.bean.Message;
import com.pelnezo.ivms8700.playback.bean.RecordBody;
import com.pelnezo.ivms8700.playback.bean.RecordInfo;
import com.pelnezo.ivms8700.playback.bean.RecordSegment;
import com.pelnezo.ivms8700.resource.bean.Camera;
import com.pelnezo.ivms8700.settings.AppSettings;
import com.pelnezo.ivms8700.settings.SessionState;
import com.pelnezo.ivms8700.util.DateTimeUtils;
import com.pelnezo.ivms8700.util.Logger;
import com.pelnezo.ivms8700.util.Md5Util;
import com.loopj.android.http.RequestParams;

import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.Header;

/**
 * 获取直播和回放视频源
 */
public class LiveVideoLoader {
	private final String logTag = this.getClass().getSimpleName();

	/** 视频资源源接口 */
	private LoadListener callback;
	/** 当前完整摄像机信息 */
	private CameraInfo cameraInfo = null;
	/** 当前完整设备信息 */
	private DeviceInfo deviceInfo = null;
	/** 提供Activity的回放界面 */
	private BasePlaybackFragment activityProvider;
	/** activity */
	private Activity activity;
	/** 监控点唯一标识 */
	private String cameraId;
	/** 监控点根域编码 */
	private String sysCode;
	/** 录像回放视频 */
	private LocalVideo playbackVideo;
	/** 直播视频 */
	private LocalVideo liveVideo;
	/** 起始时间 */
	private Calendar beginTime;
	/** 结束时间 */
	private Calendar endTime;
	/** 录像类型 */
	private int[] recTypes;

	/** 码流类型 */
	private int streamType;

	/** 摄像机对象 */
	private Camera camera;

	/**
	 * Constructor
	 * 
	 * @param cameraId
	 *            监控点唯一标识
	 * @param sysCode
	 *            监控点根域编码
	 * @param activityProvider
	 */
	public LiveVideoLoader(String sysCode, String cameraId,
			BasePlaybackFragment activityProvider) {
		// With this constructor getActivity returns the fragment's host activity, which the
		// response handlers receive.
		this.sysCode = sysCode;
		this.cameraId = cameraId;
		this.activityProvider = activityProvider;

	}

	/**
	 * activityProvider stays null here, so getActivity falls back to this activity.
	 */
	public LiveVideoLoader(String sysCode, String cameraId, Activity activity) {
		this.sysCode = sysCode;
		this.cameraId = cameraId;
		this.activity = activity;

	}

	public LiveVideoLoader(BasePlaybackFragment activityProvider) {
		// Starts with empty ids; setCamera fills them. startLive and the query methods send
		// sysCode and cameraId exactly as they stand.
		this("", "", activityProvider);
	}

	public CameraInfo getCameraInfo() {
		// Null until a camera-info response is parsed, and null again as soon as a new camera
		// request starts, because the request clears it.
		return cameraInfo;
	}

	/**
	 * 设置回调接口
	 * 
	 * @param callback
	 */
	public void setCallback(LoadListener callback) {
		// Each response handler reads this field when its response arrives, so a listener replaced
		// while a request is running receives the later results. With a null listener, results are
		// dropped without notice.
		this.callback = callback;
	}

	private Activity getActivity() {
		// If a fragment was given, it wins over the plain activity. Each constructor sets only one
		// of the two.
		return activityProvider != null ? activityProvider.getHostActivity()
				: activity;

	}

	/**
	 * Get camera info
	 */

	private void requestCameraInfo(String sysCode2, final String cameraId2,
			final boolean live) {
		String sessionId = AppSettings.getInstance().getSessionId();
		// Without a session the chain stops here with no callback, so the listener never hears
		// back.
		if (Md5Util.isBlank(sessionId)) {
			return;
		}

		// Clearing first means a failed or empty response leaves both fields null, not holding
		// values from an earlier camera.
		cameraInfo = null;
		deviceInfo = null;

		RequestParams params = new RequestParams();
		params.put("sessionID", sessionId);
		params.put("sysCode", sysCode2);
		params.put("cameraID", cameraId2);

		String url = String.format(ApiConfig.ApiUrls.getCameraInfoUrl,
				ApiConfig.ApiUrls.getBaseHost());
		Logger.debug(logTag, "url--->" + url);
		ApiClient.getInstance().postWithParams(url, params,
				new ActivityResponseHandler(getActivity(), false) {

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String response, Throwable exception) {
						Logger.debug(logTag, "onFailure response ---> " + response);
						super.onFailure(statusCode, headers, response,
								exception);

						// A transport failure reaches the listener as onError. No error code is
						// set on this path.
						if (null != callback) {
							callback.onError();
						}

					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							String response) {
						super.onSuccess(statusCode, headers, response);
						Logger.debug(logTag, "onSuccess response getCameraInfo--->"
								+ response);
						CameraInfoBody cameraInfoBody = (CameraInfoBody) ApiClient.getInstance()
								.fromXml(response, CameraInfoBody.class);
						// A missing body or any status other than 200 counts as failure. Code 5609
						// is set only after onError returns, so a listener that reads
						// ErrorMessages inside onError does not yet see it.
						if (cameraInfoBody == null
								|| cameraInfoBody.getStatus() != 200) {
							if (null != callback) {
								callback.onError();
							}
                            ErrorMessages.getInstance().setErrorCode(5609);
							return;
						}
						cameraInfo = cameraInfoBody.getParams();
						// A 200 response without params ends the chain silently: neither
						// onVideoLoaded nor onError is called.
						if (cameraInfo == null) {
							return;
						}
						// The camera's cascade flag is passed on, because it decides whether
						// missing device info can be tolerated.
						requestDeviceInfo(cameraInfo.getDeviceID(), cameraInfo
								.getCascadeFlag(), live);
					}
				});

	}

	/**
	 * Get device info
	 */

	private void requestDeviceInfo(final String deviceId,
			final int cascadeFlag, final boolean live) {
		String sessionId = AppSettings.getInstance().getSessionId();
		if (Md5Util.isBlank(sessionId)) {
			return;
		}
		RequestParams params = new RequestParams();
		params.put("sessionID", sessionId);
		params.put("deviceID", deviceId);

		String url = String.format(ApiConfig.ApiUrls.getDeviceInfoUrl,
				ApiConfig.ApiUrls.getBaseHost());
		Logger.debug(logTag, "url--->" + url);
		ApiClient.getInstance().postWithParams(url, params,
				new ActivityResponseHandler(getActivity(), false) {

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String response, Throwable exception) {
						super.onFailure(statusCode, headers, response,
								exception);
						if (null != callback) {
							callback.onError();
						}
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							String response) {
						super.onSuccess(statusCode, headers, response);
						Logger.debug(logTag, "onSuccess response device");
						// This is checked on the raw text before parsing. It decides whether
						// populateVideo copies the user capability or leaves it null.
						boolean isVsm2 = response.contains("UserCapability");
						DeviceInfoBody deviceInfoBody = (DeviceInfoBody) ApiClient.getInstance()
								.fromXml(response, DeviceInfoBody.class);
						if (deviceInfoBody != null
								&& deviceInfoBody.getStatus() == 200
								&& deviceInfoBody.getParams() != null) {
							deviceInfo = deviceInfoBody.getParams();
							if (deviceInfo == null) {
								deviceInfo = new DeviceInfo();
							}
							applyDeviceInfo(live, deviceInfo, isVsm2);
						} else {
							// A cascaded camera (flag 1) can go on without device info. An empty
							// DeviceInfo is used, so the video is built from camera and login data
							// only.
							if (1 == cascadeFlag) {
								if (deviceInfo == null) {
									deviceInfo = new DeviceInfo();
								}
								applyDeviceInfo(live, deviceInfo, isVsm2);
							} else if (callback != null) {
								// A non-cascaded camera without device info is reported as
								// onVideoLoaded(null), not onError, so listeners must handle a
								// null video.
								callback.onVideoLoaded(null);
							}

						}

					}
				});
	}

	/**
	 * 综合监控点、设备信息获取最终视频源
	 * 
	 * @param live
	 *            是否是直播
	 * @param deviceInfo
	 *            设备信息
	 * @param isVsm2
	 *            响应中是否包含UserCapability
	 */
	private void applyDeviceInfo(boolean live, DeviceInfo deviceInfo,
			boolean isVsm2) {
		// Both must be present, since populateVideo and the record query read camera fields
		// directly.
		if (cameraInfo == null || deviceInfo == null) {
			return;
		}
		int cascadeFlag = cameraInfo.getCascadeFlag();
		deviceInfo.getExtraSupport();

		// The live path ends with the callback here. The playback path defers the callback until
		// the recording query answers.
		if (live) {
			liveVideo = new LocalVideo();
			populateVideo(liveVideo, deviceInfo, isVsm2);
			liveVideo.setCascadeFlag(cascadeFlag);
			if (1 == cascadeFlag) {
				liveVideo.setGbSysCode(cameraInfo.getGbSysCode());
			}
			Logger.debug(logTag, "getDeviceInfo,cascadeFlag="
					+ liveVideo.getCascadeFlag());
			if (callback != null) {
				callback.onVideoLoaded(liveVideo);
			}
		} else {
			playbackVideo = new LocalVideo();
			// Only the playback path builds playbackVideo, and it is the object later passed to
			// onVideoLoaded once the query succeeds.
			populateVideo(playbackVideo, deviceInfo, isVsm2);
			playbackVideo.setCascadeFlag(cascadeFlag);
			if (1 == cascadeFlag) {
				playbackVideo.setGbSysCode(cameraInfo.getGbSysCode());
			}
			// 查询录像
			requestRecordInfo(beginTime, endTime, recTypes != null ? recTypes
					: new int[] { 1, 2, 4, 16 }, cascadeFlag);

		}

	}

	/**
	 * 填充视频源内容
	 * 
	 * @param video
	 * @param deviceInfo
	 */
	private void populateVideo(LocalVideo video, DeviceInfo deviceInfo,
			boolean isVsm2) {
		// Login data is read at fill time. Without it, the auth, network id and MAG fields stay
		// unset.
		LoginData loginData = SessionState.getInstance().getLoginData();
		if (cameraInfo != null) {
			video.setName(cameraInfo.getName());
			video.setCamearID(cameraInfo.getSysCode());
			video.setDeviceID(cameraInfo.getDeviceID());
			video.setRecordPos(cameraInfo.getRecordPos());
			video.setPnid(cameraInfo.getDeviceNetID());
		}
		video.setExtraSupport(deviceInfo.getExtraSupport());
		video.setDeviceName(deviceInfo.getDeviceName());
		video.setDeviceType(deviceInfo.getDeviceType());
		video.setIndexCode(deviceInfo.getIndexCode());
		video.setPassword(deviceInfo.getPassword());
		// streamType is the value last passed to startLive. A playback video carries that value,
		// or 0 if startLive was never called.
		video.setStreamType(streamType);
		video.setUserName(deviceInfo.getUserName());
		video.setAnalogVoiceChannelNum(deviceInfo.getAnalogVoiceChannelNum());
		video.setDigitVoiceChannelNum(deviceInfo.getDigitVoiceChannelNum());
		// For servers whose response held UserCapability, a missing value becomes an empty string.
		// Otherwise it is null, which keeps the two server kinds apart.
		if (isVsm2) {
			video.setUserCapability(deviceInfo.getUserCapability() == null ? ""
					: deviceInfo.getUserCapability());
		} else {
			video.setUserCapability(null);
		}
		// This runs for live view too. It updates the static PlaybackState.recordPositions that a
		// later recording query reads.
		applyGuid();

		if (loginData != null) {
			MAGServer magServer = loginData.getMAGServer();
			video.setAuth(loginData.getUserAuthority());
			video.setCnid(loginData.getAppNetID());
			if (magServer != null) {

				video.setDeviceMAGIP(magServer.getMAGAddr());
				video.setDeviceMAGPort(magServer.getMAGStreamSerPort());
				video.setDeviceMAGTalkPort(magServer.getMAGTalkSerPort());

			}

		}

	}

	/**
	 * 根据recordPos的第一项设置录像类型
	 */
	private void applyRecordPos() {
		// Takes the first comma-separated entry as the record type. For example, "4,1" gives
		// recordType 4. A blank value keeps the previous type.
		String recordPos = cameraInfo.getRecordPos();
		if (Md5Util.isBlank(recordPos)) {
			return;
		}
		String[] parts = recordPos.split(",");
		try {
			if (parts.length > 0) {
				PlaybackState.recordType = Integer.valueOf(parts[0]);
			}
		} catch (Exception e) {
			// A first entry that is not a number is logged, and PlaybackState.recordType keeps its
			// earlier value.
			e.printStackTrace();
		}
	}

	/**
	 * 解析逗号分隔的Guid列表
	 */
	private void applyGuid() {
		if (cameraInfo != null) {
			String guid = cameraInfo.getGuid();
			if (!Md5Util.isBlank(guid)) {
				// For example, "g1,g2" gives two positions. A value made only of commas splits
				// into zero parts, and the earlier positions stay in place.
				String[] g = guid.split(",");
				if (g.length > 0) {
					PlaybackState.recordPositions = g;
				}
			}
		}
	}

	/**
	 * 查询录像信息
	 * 
	 * @param beginTime
	 * @param endTime
	 * @param recType
	 * @param cascade
	 *            是否级联
	 */

	private void requestRecordInfo(Calendar beginTime, Calendar endTime,
			int[] recType, final int cascade) {
		LoginData loginData = SessionState.getInstance().getLoginData();
		// Without login data or a MAG server, the query is skipped and the listener gets no
		// callback.
		if (loginData == null) {
			return;
		}
		MAGServer magServer = loginData.getMAGServer();
		if (magServer == null) {
			return;
		}

		StringBuffer params = new StringBuffer();
		// Flag 0 builds the query for the non-cascaded server, keyed by the camera's sysCode. Any
		// other value builds the cascaded query, keyed by gbSysCode.
		if (cascade == 0) {// 非级联
			params.append("<QueryCondition>");
			params.append("<cameraindexcode>").append(cameraInfo.getSysCode())
					.append("</cameraindexcode>");

			// 介质
			if (PlaybackState.recordPositions != null
					&& PlaybackState.recordPositions.length > 0) {
				// If medium points past the list, the first Guid is used and medium resets to 0.
				// For example, with 2 positions and medium 2, 2 < 3 holds, so [0] is sent. A
				// negative medium matches neither branch, and no Guid is sent.
				if (PlaybackState.recordPositions.length < PlaybackState.medium + 1) {
					params.append("<Guid>").append(
							PlaybackState.recordPositions[0]).append("</Guid>");
					PlaybackState.medium = 0;
				} else if (PlaybackState.recordPositions.length > PlaybackState.medium
						&& PlaybackState.medium > -1) {
					params.append("<Guid>").append(
							PlaybackState.recordPositions[PlaybackState.medium])
							.append("</Guid>");
				}

				// The record type is refreshed from recordPos only on the first medium. Other
				// media keep the type already in PlaybackState.
				if (PlaybackState.medium == 0) {
					applyRecordPos();
				}

				// StorageType is sent one below the record type, for example 4 becomes 3. It is
				// sent only when record positions exist.
				params.append("<StorageType>").append(
						PlaybackState.recordType - 1).append("</StorageType>");
			}

			// Record type 4 takes whole seconds since the epoch. For example, 1700000000500 ms is
			// sent as 1700000000. Other types use ISO 8601 text.
			if (PlaybackState.recordType == 4) {
				// 秒级时间戳
				params.append("<BeginTime>")
						.append(beginTime.getTimeInMillis() / 1000).append(
								"</BeginTime>");
				params.append("<EndTime>")
						.append(endTime.getTimeInMillis() / 1000).append(
								"</EndTime>");
			} else {
				params.append("<BeginTime>").append(
						DateTimeUtils.formatIso8601(beginTime)).append(
						"</BeginTime>");
				params.append("<EndTime>").append(
						DateTimeUtils.formatIso8601(endTime)).append(
						"</EndTime>");

			}

			// The RecTypes element is omitted entirely for a null or empty array.
			if (recType != null && recType.length > 0) {
				params.append("<RecTypes>");
				for (int i = 0; i < recType.length; i++) {
					params.append("<RecType>").append(recType[i]).append(
							"</RecType>");
				}
				params.append("</RecTypes>");
			}
			params.append("</QueryCondition>");
		} else {// 级联
			if (PlaybackState.medium == 0) {
				applyRecordPos();
			}
			int recordType = PlaybackState.recordType;
			// The cascaded query encodes record type 4 as RecordPos 6. Other types pass through
			// unchanged.
			if (4 == recordType) {
				recordType = 6;
			}
			params.append("<QueryCondition>");
			params.append("<CameraIndexcode>").append(
					cameraInfo.getGbSysCode()).append("</CameraIndexcode>");
			params.append("<BeginTime>").append(
					DateTimeUtils.formatCompact(beginTime)).append(
					"</BeginTime>");
			params.append("<EndTime>").append(
					DateTimeUtils.formatCompact(endTime)).append("</EndTime>");
			params.append("<RecordPos>").append(recordType).append(
					"</RecordPos>");
			// The cascaded query always sends record type 23 and the index range 1 to 10.
			params.append("<RecordType>").append("23").append(
					"</RecordType>");
			params.append("<FromIndex>").append("1").append("</FromIndex>");
			params.append("<ToIndex>").append("10").append("</ToIndex>");
			params.append("</QueryCondition>");

		}

		ActivityResponseHandler handler = new ActivityResponseHandler(getActivity(),
				false) {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					String response) {
				Logger.debug(logTag,
						"onSuccess response queryRecordInfo--->" + statusCode
								+ "== " + response);
				// On success the listener gets the playbackVideo built earlier. The segments
				// themselves go to SessionState, not into the video.
				if (parseRecordResult(response, cascade)) {
					if (callback != null) {
						callback.onVideoLoaded(playbackVideo);
					}
				} else {
                    // This overwrites any code set during parsing. For example, a blank body first
                    // sets 5301 and ends up as 5300.
                    ErrorMessages.getInstance().setErrorCode(5300);
					if (callback != null) {
						callback.onError();
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String response, Throwable exception) {
				Logger.debug(logTag, "onFailure response queryRecordInfo--->"
						+ response);
                // A transport failure of the recording query is reported with code 99991.
                ErrorMessages.getInstance().setErrorCode(99991);
				if (callback != null) {
					callback.onError();
				}
			}
		};

		// The command and the URL template both follow the cascade flag: 13 and the non-cascaded
		// URL for flag 0, otherwise 10 and the cascaded URL. The URL is filled with the MAG
		// address and HTTP port.
		int cmd = 13;

		if (1 == cascade) {
			cmd = 10;
		}
		String url = String.format(
				cascade == 0 ? ApiConfig.ApiUrls.queryVrmRecordingFullUrl
						: ApiConfig.ApiUrls.queryNcgRecordingFullUrl, magServer.getMAGAddr(),
				magServer.getMAGHttpSerPort());
		// The command is sent with the application context, while the handler still receives the
		// activity from getActivity.
		ApiClient.getInstance().postCommand(
				MyApplication.getInstance().getApplicationContext(), url, cmd,
				params.toString(), handler);

		Logger.debug(logTag, "url---->" + url);
		Logger.debug(logTag, "params---->" + params.toString());

	}

	/**
	 * 解析录像段
	 */
	private boolean parseRecordResult(String responseBody, int cascadeFlag) {
		boolean isSuccess = true;
		if (Md5Util.isBlank(responseBody)) { // 无结果
			// A blank body gives code 5301 and failure.
			ErrorMessages.getInstance().setErrorCode(5301);
			return false;
		}

		int start = responseBody.indexOf("<Params>");
		int end = responseBody.indexOf("</Params>");
		// A missing tag gives -1 and fails this check. A Params tag at index 0 also fails. For
		// example, "<M><Params>" has start 3 and passes.
		if (start <= 0 || start >= end) {
			return false;
		}
		// The cut keeps the closing tag, so the parser gets a complete Params element.
		String result = responseBody.substring(start, end + "</Params>".length());
		Logger.debug(logTag, "after substring, result=" + result);
		if (cascadeFlag == 0) {
			RecordBody body = (RecordBody) ApiClient.getInstance().fromXml(result,
					RecordBody.class);
			if (body == null) {
				ErrorMessages.getInstance().setErrorCode(5300);
				return false;
			}
			// A result that is not marked complete (0) counts as failure. No error code is set
			// here, so the handler's 5300 applies.
			if (body.getBComplete() == 0) {
				return false;
			}
			// A complete body without a query result still succeeds, and SessionState keeps its
			// earlier record info.
			if (body.getQueryResult() != null) {
				SessionState.getInstance().setRecordInfo(body.getQueryResult());
			}
		} else {

			MagMessageNcgParams ncgParams = (MagMessageNcgParams) ApiClient.getInstance().fromXml(
					result, MagMessageNcgParams.class);
			if (ncgParams == null) {
				ErrorMessages.getInstance().setErrorCode(5300);
				return false;
			}

			if (ncgParams.getBComplete() == 0) {
				Logger.debug(logTag, "ncgParams.getBComplete is 0!");
				return false;
			}
			List<Message> msgList = ncgParams.getMessages();
			// For cascaded results, an empty message list is a failure even when the result is
			// marked complete.
			if (msgList == null || msgList.size() == 0) {
				Logger.debug(logTag, "msgList is empty!");
				return false;
			}

			RecordInfo recordInfo = new RecordInfo();
			LinkedList<RecordSegment> segmentList = new LinkedList<RecordSegment>();
			// Each message becomes one segment, taken from its nested file item, in message order.
			// This walk expects every nested level to be present.
			for (Message msg : msgList) {
				MagMessageNcgItem item = msg.getPack().getFile()
						.getFileInfolist().getItem();
				RecordSegment s = new RecordSegment();
				s.setBeginTime(item.getBeginTime());
				s.setEndTime(item.getEndTime());
				s.setRecordType(item.getRecordType());
				segmentList.add(s);
			}
			recordInfo.setSegmentList(segmentList);
			// The new record info replaces whatever SessionState held before.
			SessionState.getInstance().setRecordInfo(recordInfo);

		}

		return isSuccess;

	}

	/**
	 * 开始直播
	 * 
	 * @param streamType
	 *            码流类型
	 */
	public void startLive(int streamType) {
		// Stored before the chain starts, because populateVideo reads it when device info arrives.
		this.streamType = streamType;
		requestCameraInfo(this.sysCode, this.cameraId, true);

	}

	/**
	 * 查询录像
	 * 
	 * @param beginTime
	 *            查询起始时间
	 * @param endTime
	 *            查询结束时间
	 * @param recTypes
	 *            录像类型
	 */
	public void queryRecords(Calendar beginTime, Calendar endTime,
			int[] recTypes) {
		// The times and types are kept on the instance, because applyDeviceInfo passes them to the
		// recording query after two responses.
		this.beginTime = beginTime;
		this.endTime = endTime;
		this.recTypes = recTypes;
		requestCameraInfo(this.sysCode, this.cameraId, false);
	}

	/**
	 * 回放入口
	 * 
	 * @param beginTime
	 *            取录像的起始时间
	 * @param endTime
	 *            取录像的结束时间
	 * @param recTypes
	 *            查询的录像类型
	 * @param guid
	 *            guid信息，逗号分隔
	 * @param recordPos
	 *            录像位置，逗号分隔
	 */
	public void queryPlayback(Calendar beginTime, Calendar endTime,
			int[] recTypes, String guid, String recordPos) {
		this.beginTime = beginTime;
		this.endTime = endTime;
		this.recTypes = recTypes;
		// Unlike queryRecords, this path replaces the camera's guid and recordPos with the given
		// values before device info is requested.
		requestCameraInfoForPlayback(this.sysCode, this.cameraId, false, guid,
				recordPos);

	}

	/**
	 * Get camera info
	 */
	private void requestCameraInfoForPlayback(String sysCode2,
			final String cameraId2, final boolean live, final String guid,
			final String recordPos) {
		String sessionId = AppSettings.getInstance().getSessionId();
		if (Md5Util.isBlank(sessionId)) {
			return;
		}

		cameraInfo = null;
		deviceInfo = null;

		RequestParams params = new RequestParams();
		params.put("sessionID", sessionId);
		params.put("sysCode", sysCode2);
		params.put("cameraID", cameraId2);

		String url = String.format(ApiConfig.ApiUrls.getCameraInfoUrl,
				ApiConfig.ApiUrls.getBaseHost());
		Logger.debug(logTag, "url--->" + url);
		ApiClient.getInstance().postWithParams(url, params,
				new ActivityResponseHandler(getActivity(), false) {

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String response, Throwable exception) {
						super.onFailure(statusCode, headers, response,
								exception);

						if (null != callback) {
							callback.onError();
						}

					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							String response) {
						super.onSuccess(statusCode, headers, response);
						Logger.debug(logTag, "onSuccess response getCameraInfo--->"
								+ response);
						CameraInfoBody cameraInfoBody = (CameraInfoBody) ApiClient.getInstance()
								.fromXml(response, CameraInfoBody.class);
						if (cameraInfoBody == null
								|| cameraInfoBody.getStatus() != 200) {
							if (null != callback) {
								callback.onError();
							}
                            ErrorMessages.getInstance().setErrorCode(5609);
							return;
						}
						cameraInfo = cameraInfoBody.getParams();
						if (cameraInfo == null) {
							return;
						}
						// Set after parsing, so the server's values are replaced. applyGuid and
						// applyRecordPos then read these values during the playback query.
						cameraInfo.setGuid(guid);
						cameraInfo.setRecordPos(recordPos);
						requestDeviceInfo(cameraInfo.getDeviceID(), cameraInfo
								.getCascadeFlag(), live);
					}
				});

	}

	/**
	 * 视频资源回调接口
	 */
	public interface LoadListener {
		/**
		 * 视频资源加载成功
		 * 
		 * @param video
		 */
		public void onVideoLoaded(LocalVideo video);

		/** 视频加载失败 */
		public void onError();

	}

	public LocalVideo getPlaybackVideo() {
		return playbackVideo;
	}

	public void setPlaybackVideo(LocalVideo playbackVideo) {
		this.playbackVideo = playbackVideo;
	}

	public void setCameraId(String cameraId) {
		this.cameraId = cameraId;
	}

	public void setCamera(Camera camera) {
		this.camera = camera;
		// A null camera sets both ids to empty strings. Later requests then send those empty
		// values.
		setCameraId(camera != null ? camera.getID() : "");
		this.sysCode = camera != null ? camera.getSysCode() : "";

	}

}
