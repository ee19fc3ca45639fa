/*
 * Keeps an in-memory index of local snapshots (.jpg) and recordings (.mp4) found in one folder per
 * day. It maps each day folder name to that day's files sorted newest first, with days in
 * descending name order. reload builds the index on the first getInstance and rebuilds it on
 * demand. addImage and deleteImage keep it in step with the disk without a rescan. Public readers
 * return copies, so callers may iterate while the index changes, and every path that touches
 * groups runs under the instance lock.
 */
package com.pelnezo.ivms8700.images;

import com.pelnezo.ivms8700.images.bean.Image;
import com.pelnezo.ivms8700.util.FilePathUtils;
import com.pelnezo.ivms8700.util.StorageUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The local library of snapshots and recordings, kept in one folder per day under the capture and
 * record folders, grouped by day with the newest day and newest file first.
 */
public class ImageManager {

    private static ImageManager instance;

    /**
     * Keys are day folder names; the reverse comparator puts the greatest name first, so
     * yyyy-MM-dd names come out newest day first.
     */
    private final Map<String, List<Image>> groups = new TreeMap<String, List<Image>>(Collections.<String>reverseOrder());

    private static final Comparator<Image> NEWEST_FIRST = new Comparator<Image>() {
        @Override
        public int compare(Image a, Image b) {
            // Compares rather than subtracting, because the long difference would not fit the int
            // result.
            return a.getLastModified() == b.getLastModified() ? 0 : (a.getLastModified() > b.getLastModified() ? -1 : 1);
        }
    };

    private ImageManager() {
        reload();
    }

    public static synchronized ImageManager getInstance() {
        if (instance == null) {
            instance = new ImageManager();
        }
        return instance;
    }

    /**
     * 重新扫描本地图片和录像
     */
    public synchronized void reload() {
        // Cleared first, so a missing storage root leaves an empty library rather than stale
        // entries.
        groups.clear();
        File root = StorageUtil.getExternalStorageDir();
        if (root == null) {
            return;
        }
        File thumbnails = new File(root, FilePathUtils.THUMBNAIL_DIR);
        // Both kinds share one thumbnail tree keyed by day and base name, so a.jpg and a.mp4 in
        // the same day map to the same thumbnail path.
        scan(new File(root, FilePathUtils.CAPTURE_DIR), thumbnails, Image.ImageType.PICTURE, ".jpg");
        scan(new File(root, FilePathUtils.RECORD_DIR), thumbnails, Image.ImageType.VIDEO, ".mp4");
        // Sorted once after both scans, so the pictures and videos of one day interleave by
        // modification time.
        for (List<Image> images : groups.values()) {
            Collections.sort(images, NEWEST_FIRST);
        }
    }

    /**
     * Loads the library; runs each time the library screen starts.
     */
    public void deleteImages() {
        // Rebuilds the index from disk; anything added or removed only in memory is replaced by
        // what the folders hold.
        reload();
    }

    private void scan(File kindDir, File thumbnails, Image.ImageType type, String suffix) {
        // listFiles returns null for a missing or unreadable folder, which here just means this
        // kind has no entries.
        File[] days = kindDir.listFiles();
        if (days == null) {
            return;
        }
        for (File day : days) {
            // Plain files lying directly in the kind folder are skipped; only day folders are
            // read, and the folder name becomes the Image date.
            File[] files = day.isDirectory() ? day.listFiles() : null;
            if (files == null) {
                continue;
            }
            for (File file : files) {
                String name = file.getName();
                if (!file.isFile() || !name.endsWith(suffix)) {
                    continue;
                }
                // Example: the name clip.mp4 with suffix .mp4 gives base clip and the thumbnail
                // path thumbnails/day/clip.jpg.
                String baseName = name.substring(0, name.length() - suffix.length());
                String thumbnail = new File(new File(thumbnails, day.getName()), baseName + ".jpg").getAbsolutePath();
                add(new Image(type, name, file.getAbsolutePath(), thumbnail, day.getName(), file.lastModified()));
            }
        }
    }

    private void add(Image image) {
        List<Image> images = groups.get(image.getDate());
        if (images == null) {
            images = new ArrayList<Image>();
            groups.put(image.getDate(), images);
        }
        images.add(image);
    }

    public synchronized List<String> getGroupNames() {
        // A copy in map order, newest day first.
        return new ArrayList<String>(groups.keySet());
    }

    public List<String> getFolderNames() {
        return getGroupNames();
    }

    public synchronized List<Image> getImages(String date) {
        List<Image> images = groups.get(date);
        // An unknown day gives a new empty list, never null; the copy keeps callers from changing
        // the index.
        return images == null ? new ArrayList<Image>() : new ArrayList<Image>(images);
    }

    public synchronized Image findImage(String date, String name) {
        List<Image> images = groups.get(date);
        if (images != null && name != null) {
            for (Image image : images) {
                // Matches by day and name, not identity, so a separately built Image with the same
                // day and name finds the stored one.
                if (name.equals(image.getName())) {
                    return image;
                }
            }
        }
        return null;
    }

    /**
     * 添加新抓拍的图片
     */
    public synchronized void addImage(Image image) {
        // An image already indexed under the same day and name is skipped, so repeated adds leave
        // one entry. The day's list is re-sorted so the new item lands in time order, and add
        // creates the day if it is new.
        if (image != null && findImage(image.getDate(), image.getName()) == null) {
            add(image);
            Collections.sort(groups.get(image.getDate()), NEWEST_FIRST);
        }
    }

    /**
     * 删除图片或录像及其缩略图
     */
    public synchronized void deleteImage(Image image) {
        if (image == null) {
            return;
        }
        // The delete results are ignored, so the entry leaves the index even when a file could not
        // be removed.
        new File(image.getImagePath()).delete();
        if (image.getThumbnailsPath() != null) {
            new File(image.getThumbnailsPath()).delete();
        }
        List<Image> images = groups.get(image.getDate());
        if (images != null) {
            // Removes the stored instance found by day and name; if none matches, remove(null)
            // finds no element and the list stays as it was.
            images.remove(findImage(image.getDate(), image.getName()));
            if (images.isEmpty()) {
                // An emptied day is dropped, so getGroupNames never lists a day with no items.
                groups.remove(image.getDate());
            }
        }
    }

    /**
     * 删除所有选中的图片
     */
    synchronized void deleteSelected() {
        // Walks copies from getGroupNames and getImages, so deleteImage can change the map and
        // lists during the loop without a ConcurrentModificationException. The lock is reentrant,
        // so the nested synchronized calls do not block.
        for (String date : getGroupNames()) {
            for (Image image : getImages(date)) {
                if (image.isSelected()) {
                    deleteImage(image);
                }
            }
        }
    }
}
