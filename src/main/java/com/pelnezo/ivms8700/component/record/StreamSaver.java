/*
 * Writes raw stream bytes to one file at a time through a buffered output stream. startSaving or
 * checkPath opens a path, closing any stream already open; writeData appends to it, and stopSaving
 * flushes and closes it, passes the file to a callback and forgets it. Failures are kept as an
 * error code that callers read through getErrorCode.
 */
package com.pelnezo.ivms8700.component.record;

import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 流保存
 *
 */
public class StreamSaver {

    /**
     * 错误码
     */
    private int errorCode = 0;
    
    /**
     * 文件输出流
     */
    private BufferedOutputStream output = null;
    
    /**
     * 文件
     */
    private File file = null;

    /**
     * 开始保存
     * @param path 文件路径
     * @return 是|否开始成功
     */
    public boolean startSaving(String path) {
        Log.i("StreamSaver", "开始存储码流...");
        if (!openFile(path)) {
            setErrorCode(5502);
            return false;
        }
        Log.i("StreamSaver", "StreamSaverStreamConvert start() succ");
        return true;
    }

    /**
     * 停止保存
     * @param callback 文件回调
     * @return 是|否停止成功
     */
    public boolean stopSaving(FileCallback callback) {
        // Closing comes before the callback so the callback sees the file's final size on disk.
        closeOutput();
        if (callback != null) {
            // 回调通知文件关闭
            callback.onFileClosed(file);
        }
        file = null;
        return true;
    }

    /**
     * 写数据
     * @param buffer 数据缓冲区
     * @param len 数据长度
     * @return 是|否写入成功
     */
    public boolean writeData(byte[] buffer, int len) {
        // With no open stream the data is ignored and true is returned, for example after
        // stopSaving or a failed open.
        if (output != null) {
            try {
                output.write(buffer, 0, len);
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    /**
     * 检查文件路径
     * @param filePath 文件路径
     * @return 是|否合法
     */
    public boolean checkPath(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            setErrorCode(5606);
            return false;
        }
        // Besides rejecting an empty name this opens the file, replacing the current output, which
        // is how a recording switches to a new segment.
        if (!openFile(filePath)) {
            setErrorCode(5502);
            return false;
        }
        return true;
    }

    /**
     * 获取错误码
     * @return 错误码
     */
    public int getErrorCode() {
        return errorCode;
    }

    /**
     * 设置错误码
     * @param errorCode 系统错误码
     */
    private void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    /**
     * 打开文件
     * @param filePath 文件路径
     * @return 是|否打开成功
     */
    private boolean openFile(String filePath) {
        if (output != null) {
            closeOutput();
        }
        // file is set even if opening fails, while output stays null after the earlier close;
        // FileOutputStream truncates an existing file at this path.
        file = new File(filePath);
        try {
            output = new BufferedOutputStream(new FileOutputStream(filePath));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.i("StreamSaver", "文件未找到！");
            return false;
        }
        return true;
    }

    /**
     * 关闭输出流
     */
    private void closeOutput() {
        if (output != null) {
            try {
                // Flush and close are tried separately so a failed flush still lets close run;
                // output is cleared either way.
                output.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                output.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        output = null;
    }

    /**
     * 文件回调
     *
     */
    public interface FileCallback {
        
        /**
         * 文件关闭
         * @param file 文件
         */
        void onFileClosed(File file);
    }

}
