package com.pelnezo.ivms8700.main;

import android.app.Activity;

import com.pelnezo.ivms8700.R;
import com.pelnezo.ivms8700.alarm.AlarmMainActivity;
import com.pelnezo.ivms8700.application.MyApplication;
import com.pelnezo.ivms8700.door.DoorHomeActivity;
import com.pelnezo.ivms8700.images.activity.PictureVideoActivity;
import com.pelnezo.ivms8700.messages.MessageCentreActivity;
import com.pelnezo.ivms8700.resource.ResourceHomeActivity;
import com.pelnezo.ivms8700.resource.newinterface.PreviewPlaybackHomeActivity;

/**
 * 主窗口模块中的包含的所有的模块
 */
public class MainModels {


    /**
     * 视频模块的目标页面：标志为真时为预览回放Activity，否则为资源页面。
     */
    public static Class<? extends Activity> getHomeActivityClass() {
        // The flag is read on every call. MODEL_VIDEO captures this value once when the enum
        // loads, which is why ModelManager reassigns its class before use.
        return ((true == MyApplication.isFirstRun) ?
                PreviewPlaybackHomeActivity.class :
                ResourceHomeActivity.class);
    }

    /**
     * 模块类型的枚举，其包含图标id，目标Activity和文本id
     */
    public enum ModelType {
        MODEL_MESSAGE(R.string.home_model_name_message_8700, MessageCentreActivity.class, R.drawable.ic_message),
        MODEL_VIDEO(R.string.home_model_name_video_8700, getHomeActivityClass(), R.drawable.ic_workdesk_vedio),
        MODEL_PICTURE(R.string.home_model_name_picture_8700, PictureVideoActivity.class, R.drawable.ic_picture_manage),
        MODEL_DOOR(R.string.home_model_name_door_8700, DoorHomeActivity.class, R.drawable.ic_workdesk_door),
        /**
         * Has no target class. initPlatform drops subsystem 4 before mapping, so no tile starts
         * with a null target.
         */
        MODEL_ELEVATOR(R.string.home_model_name_elevator_8700, null, R.drawable.list_lift),
        MODEL_ALARM(R.string.home_model_name_alarm_8700, AlarmMainActivity.class, R.drawable.ic_workdesk_alarm);

        /**
         * Not final because ModelManager overwrites it for MODEL_VIDEO, and that change is shared
         * by every user of the constant.
         */
        public Class<?> activityClass;
        public final int nameResId;
        public final int iconResId;

        ModelType(int nameResId, Class<?> activityClass, int iconResId) {
            this.nameResId = nameResId;
            this.activityClass = activityClass;
            this.iconResId = iconResId;
        }
    }
}
