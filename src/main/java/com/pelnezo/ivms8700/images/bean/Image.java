/*
 * Describes one picture or video entry: its kind, file name, file and thumbnail paths, the day it
 * is grouped under, its modification time, and a selection flag used by the library's
 * multi-delete.
 */
package com.pelnezo.ivms8700.images.bean;

/**
 * A picture or recording: a local snapshot or recording, or a picture of a message.
 */
public class Image {

    public enum ImageType {
        PICTURE, VIDEO
    }

    private ImageType type;
    /**
     * Together with date, identifies an entry in ImageManager's lookups and duplicate checks.
     */
    private String name;
    private String imagePath;
    private String thumbnailsPath;
    // yyyy-MM-dd
    private String date;
    /**
     * Milliseconds as File.lastModified reports them; ImageManager sorts each day by this value,
     * newest first.
     */
    private long lastModified;
    /**
     * Starts false; ImageManager.deleteSelected removes every entry that has it set.
     */
    private boolean selected;

    public Image() {
    }

    public Image(ImageType type, String name, String imagePath, String thumbnailsPath, String date,
            long lastModified) {
        this.type = type;
        this.name = name;
        this.imagePath = imagePath;
        this.thumbnailsPath = thumbnailsPath;
        this.date = date;
        this.lastModified = lastModified;
    }

    public ImageType getType() {
        return type;
    }

    public void setType(ImageType type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public String getThumbnailsPath() {
        return thumbnailsPath;
    }

    public String getDate() {
        return date;
    }

    public long getLastModified() {
        return lastModified;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
