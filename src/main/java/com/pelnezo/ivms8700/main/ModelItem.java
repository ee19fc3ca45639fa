package com.pelnezo.ivms8700.main;

/**
 * 主窗口模块项，用在ModelAdapter中。
 */

public class ModelItem {
    /**
     * 模块名称
     */
    private String name;
    /**
     * 模块的图标id
     */
    private int imgResId;
    /**
     * 模块target，对应的activity
     */
    private Class<?> target;

    /**
     * Copied from ModelInfo.getId(). It is the subsystem code for platform modules and 0 for the
     * message and picture entries.
     */
    private int id;

    /**
     * @return the target
     */
    public Class<?> getTarget() {
        return target;
    }

    /**
     * @param target the target to set
     */
    public void setTarget(Class<?> target) {
        this.target = target;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * @return the imgResId
     */
    public int getImgResId() {
        return imgResId;
    }

    /**
     * @param imgResId the imgResId to set
     */
    public void setImgResId(int imgResId) {
        this.imgResId = imgResId;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name the name to set
     */
    public void setName(String name) {
        this.name = name;
    }

}
