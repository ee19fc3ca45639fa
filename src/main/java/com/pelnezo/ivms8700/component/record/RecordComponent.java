/*
 * Records a player's stream to a file: startRecording checks storage, turns on the player's
 * pre-record output and opens the file through StreamSaver, and PreRecordCallback then feeds each
 * data chunk to writeData. A one-second PeriodicTicker listener watches free space and file size,
 * warning once when space is low and switching to a new file when the current one reaches 512M.
 * stopRecording closes the file, removes a nearly empty last segment with its thumbnail and empty
 * date folder, and undoes the player hooks. Failures leave a code readable through getErrorCode.
 */
package com.pelnezo.ivms8700.component.record;

import android.util.Log;

import com.pelnezo.ivms8700.util.FilePathUtils;
import com.pelnezo.ivms8700.util.StorageUtil;

import java.io.File;

import org.MediaPlayer.PlayM4.Player;
import org.MediaPlayer.PlayM4.PlayerCallBack;

/**
 * 录像组件
 *
 *
 */
public class RecordComponent implements RecordApi {
    
    /**
     * 状态值
     */
    private boolean recording = false;

    /**
     * 保存引用
     */
    private StreamSaver saver = new StreamSaver();
    
    /**
     * 当前录像文件对象
     */
    private File currentFile = null;

    /**
     * 预录像回调所在的播放端口
     */
    private int playPort = -1;

    /**
     * 录像回调
     */
    private RecordCallback callback = null;

    /**
     * 存储空间定时检测任务
     */
    private PeriodicTicker.TickListener storageListener = null;

    /**
     * 错误码
     */
    private int errorCode = 0;

    /**
     * 存储空间警告一次
     */
    private boolean storageWarned = false;

    private static final String TAG = "RecordComponent";

    /**
     * 预录像回调
     *
     */
    public class PreRecordCallback implements PlayerCallBack.PlayerPreRecordCB {

        @Override
        public void onPreRecord(int port, byte[] data, int length) {
            // Chunks arriving after stopRecording has cleared the flag are dropped here; writeData
            // repeats the check under the lock.
            if (isRecording()) {
                writeData(data, length);
            }
        }

    }

    /**
     * 构造方法
     */
    public RecordComponent() {
        initStorageListener();
    }

    private void initStorageListener() {
        storageListener = new PeriodicTicker.TickListener() {
            
            @Override
            public void onTick() {
                // 存储空间小于128M时，回调通知警告一次
                if (StorageUtil.getAvailableSize() < 134217728L) {
                    // While space stays low after the first warning, each tick returns here, so
                    // the size check below is skipped for that tick.
                    if (storageWarned) {
                        return;
                    }
                    storageWarned = true;
                    if (callback != null) {
                        callback.onStorageLow();
                    }
                }
                // 录像文件大小大于或等于512M，自动生成新文件
                if (currentFile != null && currentFile.length() >= 536870912L) {
                    // Cleared first so the next tick does not roll over again; if there is no
                    // callback or it gives no path, currentFile stays null and later ticks skip
                    // the size check while data keeps going to the open file.
                    currentFile = null;
                    if (callback != null) {
                        String path = callback.getFilePath();
                        if (path != null) {
                            // startNewFile opens the new path through StreamSaver.checkPath, which
                            // closes the old stream first, so later writes land in the new file.
                            startNewFile(path);
                        }
                    }
                }
            }
        };
    }

    public boolean isRecording() {
        return recording;
    }

    public synchronized boolean stopRecording() {
        if (!recording) {
            setErrorCode(5607);
            return false;
        }
        // 停止成功
        if (saver.stopSaving(new StreamSaver.FileCallback() {
            
            @Override
            public void onFileClosed(File file) {
                // 最后一段文件没有录像数据，删除该文件
                if (file.exists() && file.length() <= 40L) {
                    if (file.delete()) {
                        String thumbnail = FilePathUtils.getThumbnailImagePath(
                                file.getName().replace(".mp4", ""), false);
                        File f = new File(thumbnail);
                        if (f.exists() && !f.delete()) {
                            Log.e(TAG, "缩略图删除失败。。。");
                        }
                        String dateDir = FilePathUtils.getTodayRecordDir();
                        f = new File(dateDir);
                        if (f.exists() && f.isDirectory()) {
                            if (f.list().length == 0 && !f.delete()) {
                                Log.e(TAG, "录像文件夹删除失败。。。");
                            }
                        }
                    }
                }
            }
        })) {
            // Player hooks are cleared only after the file is closed; chunks arriving meanwhile
            // wait on this lock in writeData and are then dropped because recording is false.
            unregisterStorageListener();
            Player.getInstance().setPreRecordFlag(playPort, false);
            Player.getInstance().setPreRecordCallBack(playPort, null);
            recording = false;
            currentFile = null;
            return true;
        } else {
            setErrorCode(saver.getErrorCode());
            return false;
        }
    }

    public synchronized boolean writeData(byte[] data, int length) {
        if (!recording) {
            setErrorCode(5607);
            return false;
        }
        if (!saver.writeData(data, length)) {
            setErrorCode(saver.getErrorCode());
            return false;
        }
        return true;
    }

    public void setCallback(RecordCallback callback) {
        this.callback = callback;
    }

    public boolean startRecording(int playPort, String filePath, byte[] head, int headLen,
            String streamInfo) {
        // 如果已经开启，则直接返回
        if (recording) {
            setErrorCode(5607);
            return false;
        }
        // 如果SD卡未挂载，则直接返回
        if (!StorageUtil.isStorageMounted()) {
            setErrorCode(5503);
            return false;
        }
        // 如果SD卡剩余空间不大于128M，则直接返回
        if (StorageUtil.getAvailableSize() <= 134217728L) {
            setErrorCode(5501);
            return false;
        }
        // The pre-record callback is installed before the file is opened and removed again if
        // opening fails; recording turns true only after the ticker listener is added.
        Player.getInstance().setPreRecordFlag(playPort, true);
        Player.getInstance().setPreRecordCallBack(playPort, new PreRecordCallback());
        // Stored so stopRecording clears the hooks on the same port.
        this.playPort = playPort;
        storageWarned = false;
        // 存储当前录像文件对象
        currentFile = new File(filePath);
        // 开始录像
        if (saver.startSaving(filePath)) {
            PeriodicTicker.getInstance().addListener(storageListener);
            recording = true;
            return true;
        } else {
            Player.getInstance().setPreRecordFlag(playPort, false);
            Player.getInstance().setPreRecordCallBack(playPort, null);
            setErrorCode(saver.getErrorCode());
            return false;
        }
    }

    /**
     * 注销存储空间定时检测
     */
    public void unregisterStorageListener() {
        if (storageListener != null) {
            PeriodicTicker.getInstance().removeListener(storageListener);
        }
    }

    public int getErrorCode() {
        return errorCode;
    }

    /**
     * Used for rollover: the new file is opened before currentFile is switched, so on failure
     * currentFile stays null and the saver's error code is kept.
     */
    private boolean startNewFile(String filePath) {
        if (!saver.checkPath(filePath)) {
            setErrorCode(saver.getErrorCode());
            return false;
        }
        this.currentFile = new File(filePath);
        return true;
    }

    /**
     * 设置错误码
     * @param errorCode 错误码
     */
    private void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

}
