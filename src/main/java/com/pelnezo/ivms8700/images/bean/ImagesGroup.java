/*
 * Pairs a day label with the list of its images. The list is held as given, not copied, so
 * getGroupSize always reports the caller's list's current size.
 */
package com.pelnezo.ivms8700.images.bean;

import java.util.List;

/**
 * The pictures and recordings of one day.
 */
public class ImagesGroup {
    private String dateInfo;
    private List<Image> thumbnailList;

    public ImagesGroup(String dateInfo, List<Image> thumbnailList) {
        this.dateInfo = dateInfo;
        this.thumbnailList = thumbnailList;
    }

    public List<Image> getThumbnailList() {
        return thumbnailList;
    }

    public int getGroupSize() {
        return thumbnailList.size();
    }

    public String getDateInfo() {
        return dateInfo;
    }
}
