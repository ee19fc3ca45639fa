/*
 * Holds the login data and the current record info in memory for the whole process through an
 * eagerly created singleton; unlike AppSettings, nothing here is written to storage.
 */
package com.pelnezo.ivms8700.settings;

import com.pelnezo.ivms8700.login.bean.LoginData;
import com.pelnezo.ivms8700.playback.bean.RecordInfo;

public final class SessionState {
	
	private static SessionState instance = new SessionState();
	
	public static SessionState getInstance() {
		return instance;
	}
	
	private LoginData loginData;
	
	private RecordInfo recordInfo;
	
	public void clearRecordInfo() {
		recordInfo = null;
	}

	public LoginData getLoginData() {
		return loginData;
	}

	public void setLoginData(LoginData loginData) {
		this.loginData = loginData;
	}

	public RecordInfo getRecordInfo() {
		return recordInfo;
	}

	public void setRecordInfo(RecordInfo recordInfo) {
		this.recordInfo = recordInfo;
	}
	
}
