package com.pelnezo.ivms8700.component.record;

/**
 * 录像组件
 *
 *
 */
public interface RecordApi {
    
    /**
     * 录像回调
     *
     */
    public interface RecordCallback {
        
        /**
         * 存储空间不足
         */
        void onStorageLow();
        
        /**
         * 获取录像文件完整路径
         * @return 录像文件完整路径
         */
        String getFilePath();
    }

}
