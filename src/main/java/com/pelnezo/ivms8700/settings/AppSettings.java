/*
 * Persists app settings and login details in a private SharedPreferences file behind a lazily
 * created singleton. Each setter writes one key with apply(), which updates the in-memory values
 * at once and writes to disk in the background; getters fall back to their defaults when a key was
 * never stored.
 */
package com.pelnezo.ivms8700.settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelnezo.ivms8700.application.MyApplication;
import com.pelnezo.ivms8700.util.Md5Util;

public class AppSettings {

	/**
	 * The holder class is loaded only on the first getInstance call, so the instance is created
	 * once, lazily, without explicit locking.
	 */
	private static class SingletonHolder {
		private static final AppSettings instance = new AppSettings();
	}

	private SharedPreferences prefs;

	private AppSettings() {
		prefs = MyApplication.getInstance().getSharedPreferences("hikvision_conf",
				Context.MODE_PRIVATE);
	}

	public static AppSettings getInstance() {
		return SingletonHolder.instance;
	}

	public void setServerAddr(String serverAddr) {
		prefs.edit().putString("server_addr", serverAddr).apply();
	}

	public String getServerAddr() {
		return prefs.getString("server_addr", "");
	}

	public void setAutoLogin(boolean isAutoLogin) {
		prefs.edit().putBoolean("auto_login", isAutoLogin).apply();
	}

	public boolean isAutoLogin() {
		return prefs.getBoolean("auto_login", false);
	}

	public String getName() {
		return prefs.getString("name", "");
	}

	public void setName(String name) {
		prefs.edit().putString("name", name).apply();
	}

	public String getPsw() {
		return prefs.getString("psw", "");
	}

	public void setPsw(String psw) {
		prefs.edit().putString("psw", psw).apply();
	}

	public int getPswLevel() {
		return prefs.getInt("psw_level", 0);
	}

	public void setPswLevel(int pswLevel) {
		prefs.edit().putInt("psw_level", pswLevel).apply();
	}

	public String getSessionId() {
		return prefs.getString("sessionId", "");
	}

	public void setSessionId(String sessionId) {
		prefs.edit().putString("sessionId", sessionId).apply();
	}

	public int getStreamType() {
		return prefs.getInt("stream_type", 3);
	}

	public void setStreamType(int streamType) {
		prefs.edit().putInt("stream_type", streamType).apply();
	}

	public void setLogCheck(boolean isCheck) {
		prefs.edit().putBoolean("IsLogCheck", isCheck).apply();
	}

	public boolean isLogCheck() {
		return prefs.getBoolean("IsLogCheck", false);
	}

	public void setMessagePush(boolean isMessage) {
		prefs.edit().putBoolean("is_message_push", isMessage).apply();
	}

	/**
	 * Unlike the other flags, message push defaults to true.
	 */
	public boolean isMessagePush() {
		return prefs.getBoolean("is_message_push", true);
	}
	
	public boolean isDecode(){
		return prefs.getBoolean("is_decode", false);
	}
	
	public void setDecode(boolean isDecode){
		prefs.edit().putBoolean("is_decode", isDecode).apply();
	}

	public int getVersionCode() {
		return prefs.getInt("VersionCode", 0);
	}

	public void setVersionCode(int code) {
		prefs.edit().putInt("VersionCode", code).apply();
	}

	public int getLogsIndex() {
		return prefs.getInt("LogsIndex", 0);
	}

	public void setLogsIndex(int index) {
		// Only exactly 10 wraps to 0, so a caller counting up stores 0 after 9; other values,
		// including 11 or negatives, are stored unchanged.
		if (index == 10) {
			index = 0;
		}
		prefs.edit().putInt("LogsIndex", index).apply();
	}

	// Stored addresses are kept as one string, each entry followed by "#".
	public void addServerAddress(String addr) {
		if (Md5Util.isBlank(addr)) {
			return;
		}

		// Rebuilds the string from the stored entries, dropping those Md5Util.isBlank flags, and
		// appends addr only if no entry equals it; with "a#b#" stored, adding "c" saves "a#b#c#"
		// while adding "a" leaves "a#b#".
		String addrs = "";
		boolean isSame = false;
		String[] serverAddr = getServerAddressList();
		if (serverAddr != null && serverAddr.length > 0) {
			for (String a : serverAddr) {
				if (Md5Util.isBlank(a)) {
					continue;
				}
				if (addr.equals(a)) {
					isSame = true;
				}
				addrs += a;
				addrs += "#";
			}
		}

		if (isSame == false) {
			addrs += addr;
			addrs += "#";
		}

		prefs.edit().putString("server_addrS", addrs).apply();
	}

	public String[] getServerAddressList() {
		// split drops trailing empty strings, so "a#b#" gives two entries, while an empty raw
		// value gives a single empty string rather than an empty array.
		return getServerAddressListRaw().split("#");
	}
	
	public String getServerAddressListRaw() {
		return prefs.getString("server_addrS", "");
	}
	
	public int getPlatformId() {
		return prefs.getInt("PlatformId", 0);
	}
	
	public void setPlatformId(int id) {
		prefs.edit().putInt("PlatformId", id).apply();
	}
	
	public String getModel () {
		return prefs.getString("Model", "");
	}
	
	public void setModel(String model) {
		prefs.edit().putString("Model", model).apply();
	}
}
