/*
 * Runs two-way voice talk with the device of the playing window. A VOICE_TALK tap goes through
 * startTalk, which checks the user's capability and then either ends the current talk or starts a
 * new one. To start one, it narrows the window group to one window, locks touch and picks a talk
 * channel, either directly or through a dialog, before starting VoiceTalkManager. The manager
 * reports back through talkHandler, and handleMessage finishes each step by marking or unmarking
 * the window as selected, updating both toolbars and calling the callback. The talking flag blocks
 * overlapping starts and stops, and savedWindowMode holds the window mode to restore when a talk
 * or its setup ends.
 */
package com.pelnezo.ivms8700.live.control;

import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.pelnezo.ivms8700.R;
import com.pelnezo.ivms8700.config.ApiConfig;
import com.pelnezo.ivms8700.live.LiveFragment;
import com.pelnezo.ivms8700.live.LiveViewPanel;
import com.pelnezo.ivms8700.live.bean.LocalVideo;
import com.pelnezo.ivms8700.live.talk.VoiceTalkManager;
import com.pelnezo.ivms8700.live.talk.VoiceTalkParams;
import com.pelnezo.ivms8700.login.bean.LoginData;
import com.pelnezo.ivms8700.login.bean.MAGServer;
import com.pelnezo.ivms8700.settings.AppSettings;
import com.pelnezo.ivms8700.settings.SessionState;
import com.pelnezo.ivms8700.util.DeviceUtil;
import com.pelnezo.ivms8700.util.Md5Util;
import com.pelnezo.ivms8700.widget.MessageToast;
import com.pelnezo.ivms8700.widget.PlayWindow;
import com.pelnezo.ivms8700.widget.PlayWindow.State;
import com.pelnezo.ivms8700.util.ToastUtil;
import com.pelnezo.ivms8700.widget.Toolbar;
import com.pelnezo.ivms8700.widget.Toolbar.ActionImageButton;
import com.pelnezo.ivms8700.widget.Toolbar.ActionType;
import com.pelnezo.ivms8700.widget.Toolbar.ButtonClickListener;

public class VoiceTalkControl implements Handler.Callback {
    
    /**
     * Digital talk channels are numbered from this offset. Analog channel i is sent as i and
     * digital channel i as 500 + i, so the second digital channel is 502.
     */
    private static int digitChannelOffset = 500;
    
    /**
     * Set when a start or an end begins. It is cleared by handleMessage on 1200, 1202 or 1203, by
     * a failed start and by a cancelled setup. While it is set, startTalk ignores taps.
     */
    private boolean talking = false;
    
    /**
     * Channel passed to the manager. It is reset to -1 on each tap and set by selectTalkChannel or
     * the dialog's confirm button before startVoiceTalk reads it.
     */
    private int talkChannelId;
    
    /**
     * The window mode in force before prepareTalkWindow switched to mode 1. Each path that ends a
     * talk or its setup restores it when the group is still in mode 1.
     */
    private int savedWindowMode;
    
    /**
     * Tag of the checked radio button as text, such as "501". It stays null until the user picks a
     * button.
     */
    private String selectedChannel;
    
    private PlayWindow playWindow;
    
    private LocalVideo localVideo;
    
    private Handler talkHandler;
    
    private Toolbar portraitToolbar;
    
    private Toolbar landscapeToolbar;
    
    private VoiceTalkManager talkManager;
    
    private Callback callback;
    
    private LiveViewPanel host;
    
    private LiveFragment fragment;
    
    /**
     * The Handler is created here, so handleMessage runs on the thread that builds this control,
     * and that thread must have a Looper. The manager gets this Handler to post its results.
     */
    public VoiceTalkControl(LiveViewPanel host, LiveFragment fragment) {
        this.host = host;
        this.fragment = fragment;
        this.portraitToolbar = host.getPortraitToolbar();
        this.landscapeToolbar = host.getLandscapeToolbar();
        talkHandler = new Handler(this);
        talkManager = new VoiceTalkManager(talkHandler);
        registerToolbarListeners();
    }

    private void registerToolbarListeners() {
        ButtonClickListener listener = new ButtonClickListener() {
            @Override
            public void onItemClick(ActionImageButton button) {
                // This listener does no state check of its own; startTalk does it.
                if (button.getItemData().getType() == ActionType.VOICE_TALK) {
                    startTalk();
                }
            }
        };
        
        if (portraitToolbar != null) {
            portraitToolbar.addClickListener(listener);
        }
        
        if (landscapeToolbar != null) {
            landscapeToolbar.addClickListener(listener);
        }
    }
    
    /**
     * Needs a playing window with a LocalVideo device, and setPlayWindow sets these only together.
     */
    private void startTalk() {
        if (playWindow == null
                || playWindow.getState() != State.PLAYING
                || localVideo == null) {
            return;
        }
        
        // From protocol version 2.5 on, the user's capability list must contain the exact entry
        // "1". For example, "0,1,3" passes, while "", "10" or "0,2" are refused with a toast.
        Double version = Double.valueOf(ApiConfig.protocolVersion);
        if (version >= 2.5) {
            boolean hasPermission;
            if (TextUtils.isEmpty(localVideo.getUserCapability())) {
                hasPermission = false;
            } else {
                String[] capValues = localVideo.getUserCapability().split(",");// 能力列表中含有1则有权限
                hasPermission = false;
                for (String v : capValues) {
                    if ("1".equals(v)) {
                        hasPermission = true;
                        break;
                    }
                }    
            }
            
            if (hasPermission == false) {
                MessageToast.show(host.getContext(),
                        R.string.no_permission, Toast.LENGTH_SHORT);
                return;
            }
            
        }
        
        // Reset before each attempt, so a choice left over from an earlier dialog cannot be used.
        selectedChannel = null;
        talkChannelId = -1;
        // Both branches act only when no start or stop is pending; otherwise the tap is dropped.
        if (playWindow.isSelected()) {//当前窗口对讲按钮已经被选中，点击可结束对讲
            if (!isTalking()) {
                setTalking(true);
                endTalk(playWindow);
                return;
            }
        } else {
            if (!isTalking()) {
                setTalking(true);
                host.setSplitFrameVisible(false);
                // In this branch the window is not selected, so stopTalk only clears the toolbar
                // buttons (when a camera is set) before setup begins.
                stopTalk();
                prepareTalkWindow(playWindow);
                return;
            }
        }
    }
    
    /**
     * Without a playing window or a camera, the attempt is dropped and the owner is told the talk
     * stopped. Otherwise the mode is saved, for example 4, and any mode above 1 is changed to 1.
     * Touch stays locked until the talk or its setup ends.
     */
    private void prepareTalkWindow(PlayWindow item) {
        if (item == null || PlayWindow.State.PLAYING != item.getState()
            || item.getCamera() == null) {
            setTalking(false);
            callback.onTalkStopped(playWindow);
            return;
        }
        
        savedWindowMode = host.getWindowGroup().getWindowMode();
        if (host.getWindowGroup().getWindowMode() > 1) {
            host.getWindowGroup().changeWindowMode(1);
        }
        
        host.getWindowGroup().setIsTouchEnable(false);
        selectTalkChannel();
    }

    private void stopTalk() {
        if (playWindow.getCamera() == null) {
            return;
        } else {
            if (playWindow.isSelected()) {//当前窗口对讲按钮已经被选中，点击结束对讲
                stopTalkManager();//停止对讲
                callback.onTalkStopped(playWindow);
            }
            if (portraitToolbar != null) {
                portraitToolbar.setItemSelected(ActionType.VOICE_TALK, false);
            }
            
            if (landscapeToolbar != null) {
                landscapeToolbar.setItemSelected(ActionType.VOICE_TALK, false);
            }
        }
    }
    
    /**
     * Public, so the owner can also end a talk. It restores the saved mode only if the group is
     * still in mode 1, and it unlocks touch. The manager is stopped only for a selected window,
     * and talking is not cleared here.
     */
    public void endTalk(PlayWindow item) {
        if (host.getWindowGroup().getWindowMode() == 1) {
            host.getWindowGroup().changeWindowMode(savedWindowMode);
        }
        
        host.getWindowGroup().setIsTouchEnable(true);
        if (item.isSelected()) {
            stopTalkManager();// 停止对讲
            callback.onTalkStopped(playWindow);
        }
        
        if (portraitToolbar != null) {
            portraitToolbar.setItemSelected(ActionType.VOICE_TALK, false);
        }
        
        if (landscapeToolbar != null) {
            landscapeToolbar.setItemSelected(ActionType.VOICE_TALK, false); 
        }
    }
    
    /**
     * Both fields are cleared first, so a null or non-playing window leaves startTalk with nothing
     * to act on. localVideo is set only when the device is a LocalVideo. The button stays enabled
     * in every case and shows as selected only for a playing window that is already in a talk.
     * Both toolbars must be non-null here.
     */
    public void setPlayWindow(PlayWindow playWindow) {
        this.playWindow = null;
        this.localVideo = null;
        if (playWindow != null
                && playWindow.getState() == State.PLAYING) {
            this.playWindow = playWindow;
            if (playWindow.getDevice() instanceof LocalVideo) {
                this.localVideo = (LocalVideo) playWindow.getDevice();
            }
            portraitToolbar.setItemEnabled(ActionType.VOICE_TALK, true);
            portraitToolbar.setItemSelected(ActionType.VOICE_TALK, playWindow.isSelected());
            
            landscapeToolbar.setItemEnabled(ActionType.VOICE_TALK, true);
            landscapeToolbar.setItemSelected(ActionType.VOICE_TALK, playWindow.isSelected());
        } else {
            portraitToolbar.setItemSelected(ActionType.VOICE_TALK, false);
            
            landscapeToolbar.setItemSelected(ActionType.VOICE_TALK, false);
            
            portraitToolbar.setItemEnabled(ActionType.VOICE_TALK, true);
            
            landscapeToolbar.setItemEnabled(ActionType.VOICE_TALK, true);
        }
    }
    
    public void setTalking(boolean talking) {
        this.talking = talking;
    }

    public boolean isTalking() {
        return talking;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }
    
    private void stopTalkManager() {
        talkManager.stop();
    }
    
    /**
     * Needs a non-blank session, a LocalVideo, login data and a MAG server. If any is missing it
     * returns false and gives the window back. A failed start stops the manager and clears
     * talking. A successful start leaves talking set until handleMessage runs. talkChannelId must
     * already be chosen.
     */
    private boolean startVoiceTalk() {
        boolean success = false;
        String sessionId = AppSettings.getInstance().getSessionId();
        if (!Md5Util.isBlank(sessionId) && localVideo != null) {
            LoginData data = SessionState.getInstance().getLoginData();
            if (data != null) {
                MAGServer server = data.getMAGServer();
                if (server != null) {
                    VoiceTalkParams params = new VoiceTalkParams();
                    params.address = server.getMAGAddr();
                    params.port = server.getMAGTalkSerPort();
                    params.indexCode = localVideo.getIndexCode();
                    params.channelId = talkChannelId;
                    params.sessionId = sessionId;
                    success = talkManager.start(params, 1);// 开启语音对讲
                    if (!success) {
                        talkManager.stop();
                        setTalking(false);
                    }
                }
            }
        }
        // Nothing was started: the window is given back as the dialog's cancel does.
        if (!success && isTalking()) {
            cancelTalkWindow();
        }
        return success;
    }
    
    /**
     * Undoes prepareTalkWindow: clears talking, restores the window mode and touch, and reports
     * the talk as stopped.
     */
    private void cancelTalkWindow() {
        setTalking(false);
        if (host.getWindowGroup().getWindowMode() == 1) {
            host.getWindowGroup().changeWindowMode(savedWindowMode);
        }
        host.getWindowGroup().setIsTouchEnable(true);
        callback.onTalkStopped(playWindow);
    }
    
    /**
     * Channel counts come from the LocalVideo. With none, a toast is shown and the setup is
     * undone. With exactly one, the talk starts at once with id 1 (analog) or 501 (digital). With
     * more, a dialog lists analog channels first, then digital, so 2 analog and 1 digital give
     * buttons tagged 1, 2 and 501.
     */
    private void selectTalkChannel() {
        if (localVideo == null) {
            return;
        }
        int analogCount = localVideo.getAnalogVoiceChannelNum();
        int digitCount = localVideo.getDigitVoiceChannelNum();
        
        if (analogCount + digitCount <= 0) {
            MessageToast.show(host.getContext(),
                    R.string.device_dont_have_channal, Toast.LENGTH_SHORT);
            cancelTalkWindow();
        } else if (analogCount + digitCount == 1) {
            if (analogCount == 1) {
                talkChannelId = 1;
            } else if (digitCount == 1) {
                talkChannelId = digitChannelOffset + 1;
            }
            startVoiceTalk();
        } else {
            AlertDialog dialog = new AlertDialog.Builder(fragment.getActivity()).create();
            // The dialog is shown before its window gets the custom layout, which supplies
            // rg_channels and both buttons. Outside taps do not close it, so leaving goes through
            // the buttons below.
            dialog.show();
            dialog.setCanceledOnTouchOutside(false);
            final Window window = dialog.getWindow();
            window.setContentView(R.layout.dialog_channle_select);
            
            RadioGroup group = ((RadioGroup) window.findViewById(R.id.rg_channels));
            
            RadioButton currentRadioButton;
            
            for (int i = 1; i <= analogCount; i++) {
                currentRadioButton = new RadioButton(window.getContext());
                currentRadioButton.setTag(i);
                currentRadioButton.setText(fragment.getActivity().getResources()
                        .getString(R.string.analog_channel, i));
                currentRadioButton.setPadding(0, 10, 10, 10);
                group.addView(currentRadioButton);
            }
            for (int i = 1; i <= digitCount; i++) {
                currentRadioButton = new RadioButton(window.getContext());
                currentRadioButton.setTag(digitChannelOffset + i);
                currentRadioButton.setText(fragment.getActivity().getResources()
                        .getString(R.string.digit_channel, i));
                currentRadioButton.setPadding(0, 10, 10, 10);
                group.addView(currentRadioButton);
            }
            // Keeps the checked button's tag as text, and the confirm button parses it back to an
            // int.
            group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                
                @Override
                public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                    
                    int id = radioGroup.getCheckedRadioButtonId();
                    
                    RadioButton btn = (RadioButton) window.findViewById(id);
                    
                    selectedChannel = btn.getTag().toString();
                    
                }
            });
            // 取消
            Button cancel = (Button) window.findViewById(R.id.cancel_btn);
            // Takes the same steps as cancelTalkWindow, then closes the dialog.
            cancel.setOnClickListener(new OnClickListener() {
                
                @Override
                public void onClick(View arg0) {
                    
                    setTalking(false);
                    if (host.getWindowGroup()
                            .getWindowMode() == 1) {
                        host.getWindowGroup()
                                .changeWindowMode(savedWindowMode);
                    }
                    host.getWindowGroup()
                            .setIsTouchEnable(true);
                    
                    callback.onTalkStopped(playWindow);
                    
                    dialog.cancel();
                }
            });
            
            // 确定
            Button confirm = (Button) window.findViewById(R.id.confirm_btn);
            confirm.setOnClickListener(new OnClickListener() {
                
                @Override
                public void onClick(View arg0) {
                    
                    // Without a choice, talking is cleared and the dialog stays open for another
                    // try.
                    if (selectedChannel == null) {
                        setTalking(false);
                        MessageToast.show(host.getContext(),
                                R.string.kSelectTalkChannelFirst, Toast.LENGTH_SHORT);
                        
                    } else {
                        // For example, the tag "502" becomes channel id 502.
                        talkChannelId = Integer.valueOf(selectedChannel);
                        startVoiceTalk();
                        dialog.cancel();
                    }
                }
            });
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Handles messages that arrive through talkHandler, told apart by their what value.
        switch (msg.what) {
            // The window is now marked as selected, which startTalk and SoundControl read as a
            // talk in progress, and both toolbars show the button as on.
            case 1200:// 开启对讲成功
                setTalking(false);
                if (playWindow != null) {
                    DeviceUtil.showStreamQuality(playWindow,
                            playWindow.getDevice().getName());
                    playWindow.setSelected(true);
                }
                
                if (portraitToolbar != null) {
                    portraitToolbar.setItemSelected(ActionType.VOICE_TALK, true);
                }
                
                if (landscapeToolbar != null) {
                    landscapeToolbar.setItemSelected(ActionType.VOICE_TALK, true);
                }
                
                callback.onTalkStarted(playWindow);
                
                break;
            // Unmarks the window, restores the saved mode and touch, reports the talk as stopped,
            // shows a toast and stops the manager.
            case 1201:// 开启语音对讲失败
                if (playWindow != null) {
                    DeviceUtil.showStreamQuality(playWindow,
                            playWindow.getDevice().getName());
                    playWindow.setSelected(false);
                }
                
                if (host.getWindowGroup().getWindowMode() == 1) {
                    host.getWindowGroup().changeWindowMode(savedWindowMode);
                }
                
                host.getWindowGroup().setIsTouchEnable(true);
                
                callback.onTalkStopped(playWindow);
                
                ToastUtil.showShortToast(fragment.getActivity(),
                        R.string.start_talk_fail);
                talkManager.stop();
                break;
                
            // Clears the pending flag and the button on both toolbars.
            case 1202:
                setTalking(false);
                if (portraitToolbar != null) {
                    portraitToolbar.setItemSelected(ActionType.VOICE_TALK, false);
                }
                
                if (landscapeToolbar != null) {
                    landscapeToolbar.setItemSelected(ActionType.VOICE_TALK, false);
                }
                
                break;
            // Clears the pending flag and shows the stop_talk_fail toast; the buttons stay as they
            // are.
            case 1203:
                setTalking(false);
                ToastUtil.showShortToast(fragment.getActivity(),
                        R.string.stop_talk_fail);
                break;
                
            // Needs a window to be set; shows the talking indicator with the device name.
            case 1204:
                DeviceUtil.showStartTalking(playWindow.getDevice().getName(),
                        playWindow);
                break;
            default:
                break;
            
        }
        // Returning false lets the Handler's own handleMessage run too, and a plain Handler does
        // nothing there.
        return false;
    }

    /**
     * onTalkStarted follows a 1200 message. onTalkStopped follows a failed or cancelled setup, a
     * 1201 message, and the end of a talk on a selected window.
     */
    public interface Callback {
        
        void onTalkStarted(PlayWindow playWindow);
        
        void onTalkStopped(PlayWindow playWindow);
    }

}
