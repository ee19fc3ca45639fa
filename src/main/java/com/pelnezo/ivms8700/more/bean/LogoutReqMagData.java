package com.pelnezo.ivms8700.more.bean;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * The element name comes from the field, so the request carries SID inside Params; it is required.
 */
@Root
public class LogoutReqMagData {
	@Element
	private String SID;

	/**
	 * @return SID
	 */
	public String getSID() {
		return SID;
	}

	/**
	 * @param sid the sid to set
	 */
	public void setSID(String sid) {
		SID = sid;
	}

	/**
	 * toString
	 */
	@Override
	public String toString() {
		return "LogoutReqMagData [SID=" + SID + "]";
	}
}
