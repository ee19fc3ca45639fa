/*
 * Runs the stream-quality picker for the live view. A QUALITY toolbar click opens or closes a
 * high/standard/fluent menu in the current orientation's layout. Picking an option writes stream
 * type 1, 3 or 2 onto the selected window's channel and asks the callback to restart playback. The
 * owner must call setCallback before any show, hide or pick, and must call setPlayWindow whenever
 * the selected window changes, because the click handlers read the playWindow and channel fields.
 * Both toolbars share one listener, and their QUALITY items are always set to the same selected
 * state.
 */
package com.pelnezo.ivms8700.live.control;

import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;

import com.pelnezo.ivms8700.R;
import com.pelnezo.ivms8700.application.MyApplication;
import com.pelnezo.ivms8700.live.LiveConfig;
import com.pelnezo.ivms8700.live.LiveViewPanel;
import com.pelnezo.ivms8700.live.bean.BaseChannel;
import com.pelnezo.ivms8700.live.bean.LocalChannel;
import com.pelnezo.ivms8700.widget.AlwaysMarqueeTextView;
import com.pelnezo.ivms8700.widget.PlayWindow;
import com.pelnezo.ivms8700.widget.PlayWindow.State;
import com.pelnezo.ivms8700.widget.Toolbar;
import com.pelnezo.ivms8700.widget.Toolbar.ActionImageButton;
import com.pelnezo.ivms8700.widget.Toolbar.ActionType;
import com.pelnezo.ivms8700.widget.Toolbar.ButtonClickListener;

public class QualityControl implements OnClickListener {
    
    /**
     * Cached channel of the current window; refreshQualitySelection overwrites it from the window
     * whenever a window is set.
     */
    private BaseChannel channel;
    
    private PlayWindow playWindow;
    
    private Toolbar portraitToolbar;
    
    private Toolbar landscapeToolbar;
    
    private LinearLayout portraitQualityLayout;
    
    private AlwaysMarqueeTextView portraitHighView;
    
    private AlwaysMarqueeTextView portraitStandardView;
    
    private AlwaysMarqueeTextView portraitFluentView;
    
    private LinearLayout landscapeQualityLayout;
    
    private AlwaysMarqueeTextView landscapeHighView;
    
    private AlwaysMarqueeTextView landscapeStandardView;
    
    private AlwaysMarqueeTextView landscapeFluentView;
    
    /**
     * Open/closed state of the menu, tracked apart from the layouts' own visibility; toggleQuality
     * decides from this flag alone.
     */
    private boolean qualityMenuVisible = false;
    
    private Callback callback;
    
    private LiveViewPanel host;
    
    /**
     * Views must be bound before the refresh. With no window yet, the refresh falls back to type
     * 3, so standard starts highlighted if the current orientation's frame exists.
     */
    public QualityControl(LiveViewPanel host) {
        this.host = host;
        bindViews();
        registerToolbarListeners();
        refreshQualitySelection();
    }

    /**
     * Either frame may be absent. In that case its three option views stay null and no click
     * listener is set for that orientation.
     */
    private void bindViews() {
        portraitToolbar = host.getPortraitToolbar();
        landscapeToolbar = host.getLandscapeToolbar();
        portraitQualityLayout = host.getQualityFrame();
        if (null != portraitQualityLayout) {
            portraitHighView =
                (AlwaysMarqueeTextView)portraitQualityLayout.findViewById(R.id.quality_high);
            portraitHighView.setOnClickListener(this);
            portraitStandardView =
                (AlwaysMarqueeTextView)portraitQualityLayout
                    .findViewById(R.id.quality_standard);
            portraitStandardView.setOnClickListener(this);
            portraitFluentView = (AlwaysMarqueeTextView)portraitQualityLayout
                    .findViewById(R.id.quality_fluent);
            portraitFluentView.setOnClickListener(this);
        }
        landscapeQualityLayout = host.getLandscapeQualityFrame();
        if(null != landscapeQualityLayout){
            landscapeHighView = (AlwaysMarqueeTextView)landscapeQualityLayout.
                    findViewById(R.id.landscape_quality_high_tv);
            landscapeHighView.setOnClickListener(this);
            landscapeStandardView = (AlwaysMarqueeTextView)landscapeQualityLayout.
                    findViewById(R.id.landscape_quality_stantard_tv);
            landscapeStandardView.setOnClickListener(this);
            landscapeFluentView = (AlwaysMarqueeTextView)landscapeQualityLayout.
                    findViewById(R.id.landscape_quality_fluent_tv);
            landscapeFluentView.setOnClickListener(this);
        }
    }

    /**
     * One listener instance serves both toolbars. It toggles the menu only for the QUALITY action
     * while a window is selected and not IDLE, so clicks with no window do nothing.
     */
    private void registerToolbarListeners() {
        ButtonClickListener listener = new ButtonClickListener() {
            @Override
            public void onItemClick(ActionImageButton button) {
                if (button.getItemData().getType() == ActionType.QUALITY
                    && playWindow != null
                    && playWindow.getState() != State.IDLE) {
                    toggleQuality();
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

    protected void toggleQuality() {
        if (isQualityMenuVisible()) {
            hideQuality();
        } else {
            showQuality();
        }
    }

    /**
     * The callback runs before anything else, so setCallback must already have been called. The
     * refresh at the end makes the highlight match the channel at the moment the menu opens.
     */
    public void showQuality() {
        callback.onQualityStart(playWindow);
        setQualityMenuVisible(true);
        setQualityLayoutVisible(true);
        if (portraitToolbar != null) {
            portraitToolbar.setItemSelected(ActionType.QUALITY, true);
        }
        
        if (landscapeToolbar != null) {
            landscapeToolbar.setItemSelected(ActionType.QUALITY, true);
        }
        
        refreshQualitySelection();
    }

    /**
     * Unlike showQuality, the callback fires after the menu state and layout are already hidden.
     */
    public void hideQuality() {
        setQualityMenuVisible(false);
        setQualityLayoutVisible(false);
        callback.onQualityStop(playWindow);
        if (portraitToolbar != null) {
            portraitToolbar.setItemSelected(ActionType.QUALITY, false);
        }
        
        if (landscapeToolbar != null) {
            landscapeToolbar.setItemSelected(ActionType.QUALITY, false);
        }
    }

    /**
     * Orientation is read at call time and only that orientation's layout changes. If the device
     * rotated while the menu was open, the other layout keeps its earlier visibility.
     */
    private void setQualityLayoutVisible(boolean visible) {
        boolean landscape = MyApplication.getInstance().getAppHelper().isLandscape();
        if (visible) {
            if(landscape) {
                landscapeQualityLayout.setVisibility(View.VISIBLE);
            } else {
                portraitQualityLayout.setVisibility(View.VISIBLE);
            }
        } else {
            if(landscape) {
                landscapeQualityLayout.setVisibility(View.GONE);
            } else {
                portraitQualityLayout.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * The channel always follows the new window, or becomes null with it. A PLAYING window
     * refreshes the highlight only when its channel is a LocalChannel; any other state, including
     * a null window, closes an open menu.
     */
    public void setPlayWindow(PlayWindow playWindow) {
        this.playWindow = playWindow;
        if (null == playWindow) {
            this.channel = null;
        } else {
            this.channel = playWindow.getChannel(); 
        }
        
        if (playWindow != null && playWindow.getState() == State.PLAYING) {
            if (null != channel && channel instanceof LocalChannel) {
                refreshQualitySelection();
            }
        } else {
            if (isQualityMenuVisible()) {
                hideQuality();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Picks are honoured only while the window is PLAYING or PLAY_FAIL; taps in any other
        // state are ignored.
        if (State.PLAYING == playWindow.getState()
                || State.PLAY_FAIL == playWindow.getState()) {
            // With no channel, the global default type is compared instead, and no type is stored
            // before the restart callback.
            int currentQuality = LiveConfig.streamType;
            if (channel != null) {
                currentQuality = channel.getStreamType();
            }

            // The portrait and landscape ids for one option share a case: high maps to 1, fluent
            // to 2 and standard to 3. For example, a channel on type 3 ignores a tap on standard,
            // while a tap on high stores 1, restarts and re-highlights.
            switch (v.getId()) {
            case R.id.landscape_quality_high_tv:
            case R.id.quality_high:
                if (currentQuality != 1) {
                    if (channel != null) {
                        channel.setStreamType(1);
                    }
                    // The type is stored before the restart, so the callback can read the new
                    // value from the channel.
                    callback.onRestartQuality();
                    refreshQualitySelection();
                }
                break;
            case R.id.landscape_quality_fluent_tv:
            case R.id.quality_fluent:
                if (currentQuality != 2) {
                    if (channel != null) {
                        channel.setStreamType(2);
                    }
                    callback.onRestartQuality();
                    refreshQualitySelection();
                }
                break;
            case R.id.landscape_quality_stantard_tv:
            case R.id.quality_standard:
                if (currentQuality != 3) {
                    if (channel != null) {
                        channel.setStreamType(3);
                    }
                    callback.onRestartQuality();
                    refreshQualitySelection();
                }
                break;
            }
        }
    }

    
    /**
     * Sets only the flag; showQuality and hideQuality are what change the layouts and toolbars.
     */
    public void setQualityMenuVisible(boolean snapshotMenuVisible) {
        this.qualityMenuVisible = snapshotMenuVisible;
    }

    public boolean isQualityMenuVisible() {
        return qualityMenuVisible;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }
    
    /**
     * For example, in portrait with a channel on type 2, fluent is selected and high and standard
     * are cleared. A type outside 1–3 leaves the previous highlight as it was, and the method
     * returns early when the current orientation's frame is absent.
     */
    public void refreshQualitySelection() {
        int currentQuality = 3;
        if (playWindow != null) {
            channel = playWindow.getChannel();
        }
        
        if (channel != null) {
            currentQuality = channel.getStreamType();
        }
        
        boolean landscape = MyApplication.getInstance().getAppHelper().isLandscape();
        if (null == (landscape ? landscapeQualityLayout : portraitQualityLayout)) {
            return;
        }
        if (landscape){
            switch (currentQuality) {
                case 1:
                    landscapeHighView.setSelected(true);
                    landscapeStandardView.setSelected(false);
                    landscapeFluentView.setSelected(false);
                    break;
                case 2:
                    landscapeHighView.setSelected(false);
                    landscapeStandardView.setSelected(false);
                    landscapeFluentView.setSelected(true);
                    break;
                case 3:
                    landscapeHighView.setSelected(false);
                    landscapeStandardView.setSelected(true);
                    landscapeFluentView.setSelected(false);
                    break;
            }
        } else {
            switch (currentQuality) {
                case 1:
                    portraitHighView.setSelected(true);
                    portraitStandardView.setSelected(false);
                    portraitFluentView.setSelected(false);
                    break;
                case 2:
                    portraitHighView.setSelected(false);
                    portraitStandardView.setSelected(false);
                    portraitFluentView.setSelected(true);
                    break;
                case 3:
                    portraitHighView.setSelected(false);
                    portraitStandardView.setSelected(true);
                    portraitFluentView.setSelected(false);
                    break;
            }
        }
    }
    
    /**
     * onQualityStart runs before the menu opens, onQualityStop after it closes, and
     * onRestartQuality after a new stream type is picked.
     */
    public interface Callback {
        
        void onQualityStart(PlayWindow playWindow);
        
        void onRestartQuality();
        
        void onQualityStop(PlayWindow playWindow);
    }

}
