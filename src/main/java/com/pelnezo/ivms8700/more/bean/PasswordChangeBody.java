package com.pelnezo.ivms8700.more.bean;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Both elements are optional; a missing Status leaves the int at 0, so 0 cannot be told apart from
 * an absent element.
 */
@Root
public class PasswordChangeBody {
	@Element(required = false)
	private int Status;
	@Element(required = false)
	private String Description;
	
	/**
	 * @return Status
	 */
	public int getStatus() {
		return Status;
	}
	/**
	 * @param status the status to set
	 */
	public void setStatus(int status) {
		Status = status;
	}
	/**
	 * @return Description
	 */
	public String getDescription() {
		return Description;
	}
	/**
	 * @param description the description to set
	 */
	public void setDescription(String description) {
		Description = description;
	}
	/**
	 * toString
	 */
	@Override
	public String toString() {
		return "PasswordChangeBody [Status=" + Status + ", Description=" + Description + "]";
	}
}
