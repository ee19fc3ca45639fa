/*
 * Static configuration for the mobile server API: endpoint URL templates, resolution of the base
 * host, localized password-level labels, and version and timeout settings. Each URL constant is a
 * format string. The base-path ones take the host from getBaseHost in their %s slot, and the full
 * mag URLs take a host string and an int port. The base host is either set from an ip and port
 * through setBaseHost or read from AppSettings.
 */
package com.pelnezo.ivms8700.config;

import android.content.res.Resources;

import com.pelnezo.ivms8700.R;
import com.pelnezo.ivms8700.application.MyApplication;
import com.pelnezo.ivms8700.settings.AppSettings;
import com.pelnezo.ivms8700.util.Md5Util;

public final class ApiConfig {

	public static final class ApiUrls {

		/**
		 * Stays null until setBaseHost is called. While it is blank, getBaseHost falls back to the
		 * server address stored in AppSettings.
		 */
		private static String baseHost = null;

		private static String magPattern = "%s:%d/mag/";
		private static String baseApiPath = "%s/msp/mobile/";
		private static String magApiPath = "%s/msp/mobile/mag/";

		public static final String getRootNodeBySyscodeUrl = baseApiPath +  "getRootNodeBySyscode";
		public static final String getResourceFromRegionUrl = baseApiPath +  "getResourceFromRegion";
		public static final String searchResourceUrl = baseApiPath +  "searchResource";
		public static final String getNewVersionInfoUrl = baseApiPath +  "getNewVersionInfo";
		public static final String loginUrl = baseApiPath +  "login";
		public static final String logoutUrl = baseApiPath +  "logout";
		public static final String getControlUnitUrl = baseApiPath +  "getControlUnit";
		public static final String getRegionUrl = baseApiPath +  "getRegion";
		public static final String getCameraUrl = baseApiPath +  "getCamera";
		public static final String getCameraInfoUrl = baseApiPath +  "getCameraInfo";

		public static final String getDeviceInfoUrl = baseApiPath +  "getDeviceInfo";
		public static final String logoutTokenIdUrl = baseApiPath +  "logoutTokenID";
		
		public static final String getDoorUrl = baseApiPath +  "getDoor";
		public static final String getDoorInfoUrl = baseApiPath +  "getDoorInfo";
		public static final String controlDoorUrl = baseApiPath +  "controlDoor";
		
		public static final String getUnreadMsgCountUrl = baseApiPath +  "getUnreadMsgCount";
		public static final String getMsgListUrl = baseApiPath +  "getMsgList";
		public static final String getMsgHistoryListUrl = baseApiPath +  "getMsgHistoryList";

		
		
		public static final String getMsgDetailUrl = baseApiPath +  "getMsgDetail";
		public static final String checkMsgUrl = baseApiPath +  "checkMsg";
		public static final String eventVerifyUrl = baseApiPath +  "eventVerify";
		public static final String sendTokenIdUrl = baseApiPath +  "sendTokenID";
		public static final String modifyPasswordUrl = baseApiPath +  "modifyPassword";
		public static final String loginModifyPasswordUrl = baseApiPath +  "loginModifyPassword";
		
		public static final String fetchCaptchaUrl = baseApiPath +  "fetchCaptcha";
		public static final String getPicUrl = baseApiPath +  "getPic";
		public static final String getLogListUrl = baseApiPath +  "getLogList";
		
		public static final String getEventInfoUrl = baseApiPath +  "getEventInfo";
		public static final String addHandleOpinionUrl = baseApiPath +  "addHandleOpinion";
		public static final String markStateUrl = baseApiPath +  "markState";
		
		public static final String getHandleOpinionListUrl = baseApiPath +  "getHandleOpinionList";
		
		//报警系统
		public static final String getSubsystemFromControlUnitUrl = baseApiPath +  "getSubsystemFromControlUnit";
		public static final String getZoneFromSubsystemUrl = baseApiPath +  "getZoneFromSubsystem";
		public static final String getZoneFromRegionUrl = baseApiPath +  "getZoneFromRegion";
		public static final String controlSubsystemUrl = baseApiPath +  "controlSubsystem";
		public static final String controlZoneUrl = baseApiPath +  "controlZone";
		public static final String getStatusBySyscodeUrl = baseApiPath +  "getStatusBySyscode";
		
		//密码策略
		public static final String fetchPasswordLevelUrl = baseApiPath +  "fetchPasswordLevel";
		
		//PTZ
		public static final String ptzUrl = magApiPath +  "ptz";
		public static final String ncgPtzUrl = magApiPath +  "ncgPtz";
		
		//录像
		public static final String queryVrmRecordingUrl = magApiPath +  "queryVrmRecording";
		public static final String queryNcgRecordingUrl = magApiPath +  "queryNcgRecording";
		
		public static final String ptzFullUrl = "http://" + magPattern + "ptz";
		public static final String ncgPtzFullUrl = "http://" + magPattern + "ncgPtz";
		public static final String queryVrmRecordingFullUrl = "http://" + magPattern +   "queryVrmRecording";
		public static final String queryNcgRecordingFullUrl = "http://" + magPattern +   "queryNcgRecording";
		

		/**
		 * An explicitly set baseHost wins over the stored setting. If AppSettings throws, the
		 * exception is printed and null is returned, so callers formatting a URL with the result
		 * must handle null.
		 */
		public static String getBaseHost() {
			String post = null;
			try {
				if (Md5Util.isBlank(baseHost)) {
					AppSettings appSettings = AppSettings.getInstance();
					post = appSettings.getServerAddr();
				} else {
					post = baseHost;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return post;
		}

		public static void setBaseHost(String ip, String port) {
			baseHost = "https://" + ip + ":" + port;
		}

	}

	/**
	 * Interface fields are implicitly public static final and are resolved once, on first access
	 * to any of them. MyApplication.getInstance() must be non-null by then, and a later language
	 * change does not update these strings.
	 */
	public interface PasswordLevel {
		
		Resources resources = MyApplication.getInstance().getResources();
		
		String passwordLevelDangerous = resources.getString(R.string.pswd_level_dangerous);
		String passwordLevelLow = resources.getString(R.string.pswd_level_low);
		String passwordLevelMid = resources.getString(R.string.pswd_level_mid);
		String passwordLevelHigh = resources.getString(R.string.pswd_level_high);
		
	}

	/**
	 * Mutable at runtime. resetProtocolVersion lowers it to "2.1", and only a direct assignment
	 * restores another value.
	 */
	public static String protocolVersion = "2.6";
	public static String appVersion = "3.3.0";
	public static String minVersion = "2.5";
	public static int timeoutSeconds = 15;
	public static boolean debugMode = false;

	//设置协议版本
	public static void resetProtocolVersion() {
		protocolVersion = "2.1";
	}

}
