package com.pelnezo.ivms8700.main;

import android.content.res.Resources;

import com.pelnezo.ivms8700.application.MyApplication;

/**
 * 功能模块信息，根据平台返回的数据，自己构造而成，主要为图标id和name
 *
 */
public class ModelInfo {
	
	/** Model ID */
	private int id;
	/** Model Name */
	private String name;
	/** Model Icon Resource ID */
	private int imgResId;
	/** Model Accessible */
	private boolean accessible;
	/** Target Activity */
	private Class<?> target;

    /**
     * Taken from the application context when the object is built, so MyApplication must already
     * exist.
     */
    private final Resources resources = MyApplication.getInstance().getApplicationContext()
            .getResources();

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	/**
	 * Stores the resolved string, not the id, in the locale active at call time; there is no plain
	 * name setter.
	 */
	public void setNameRes(int nameRes) {
        this.name = resources.getString(nameRes);
	}

	/**
	 * @return the imgResId
	 */
	public int getImgResId() {
		return imgResId;
	}

	/**
	 * @param imgResId
	 *            the imgResId to set
	 */
	public void setImgResId(int imgResId) {
		this.imgResId = imgResId;
	}

	/**
	 * @param accessible the accessible to set
	 */
	public void setAccessible(boolean accessible) {
		this.accessible = accessible;
	}

	/**
	 * @return the target
	 */
	public Class<?> getTarget() {
		return target;
	}

	/**
	 * @param target
	 *            the target to set
	 */
	public void setTarget(Class<?> target) {
		this.target = target;
	}

	@Override
	public String toString() {
		return "WorkshopModelInfo [id=" + id + ", name=" + name
				+ ", imgResId=" + imgResId + ", isAccessable=" + accessible + "]";
	}

}
