/*
 * Builds the playback toolbar and owns the per-button controllers that share its Toolbar. The
 * constructor's order matters. First the button lists are filled, then the container binds its
 * views and supplies the Toolbar, then the portrait layout is shown and a STOP_ALL listener is
 * added. Only after that are the capture, record, play/pause, sound and zoom controllers created,
 * and each adds its own click listener to the same Toolbar. An orientation change swaps which list
 * is shown and recomputes button width from the screen width. updateToolbar refreshes the record,
 * sound and play/pause marks for one window.
 */
package com.pelnezo.ivms8700.playback;

import android.view.View;

import com.pelnezo.ivms8700.R;
import com.pelnezo.ivms8700.widget.PlayWindow;
import com.pelnezo.ivms8700.widget.Toolbar;
import com.pelnezo.ivms8700.widget.ToolbarContainer;

import java.util.ArrayList;

/**
 * Playback toolbar controller
 */
public class ToolbarController {
    private PlaybackFragment playbackManager;
    private ToolbarContainer toolbarContainer;
    private Toolbar toolbar;

    /**
     * Both lists hold the same five action types in the same order; only the drawables differ.
     */
    public ArrayList<Toolbar.ToolbarItem> portraitButtons = new ArrayList<Toolbar.ToolbarItem>();
    public ArrayList<Toolbar.ToolbarItem> landscapeButtons = new ArrayList<Toolbar.ToolbarItem>();

    private CapturePicController captureController;
    private RecordController recordController;
    private PlayPauseController playPauseController;
    private SoundController soundController;
    private ZoomController enlargeController;

    public ToolbarController(PlaybackFragment manager, ToolbarContainer container) {
        playbackManager = manager;
        toolbarContainer = container;
        buildButtonLists();
        initToolbarContainer();
        showPortraitToolbar();
        setupToolbarListener();
        // Must come after initToolbarContainer, because the controllers are given the toolbar
        // field it sets.
        createControllers();
    }

    private void buildButtonLists() {
        // portrait buttons
        portraitButtons.add(new Toolbar.ToolbarItem(Toolbar.ActionType.CAPTURE_PIC, R.drawable.liveview_capturepic_selector));
        portraitButtons.add(new Toolbar.ToolbarItem(Toolbar.ActionType.RECORD, R.drawable.playback_cut_s));
        portraitButtons.add(new Toolbar.ToolbarItem(Toolbar.ActionType.PLAY_PAUSE, R.drawable.playback_playpause_s));
        portraitButtons.add(new Toolbar.ToolbarItem(Toolbar.ActionType.SOUND, R.drawable.liveview_sound_selector));
        portraitButtons.add(new Toolbar.ToolbarItem(Toolbar.ActionType.ENLARGE, R.drawable.liveview_enlarge_selector));

        // landscape buttons
        landscapeButtons.add(new Toolbar.ToolbarItem(Toolbar.ActionType.CAPTURE_PIC, R.drawable.landscape_capturepic_selector));
        landscapeButtons.add(new Toolbar.ToolbarItem(Toolbar.ActionType.RECORD, R.drawable.fullscreen_playback_cut_s));
        landscapeButtons.add(new Toolbar.ToolbarItem(Toolbar.ActionType.PLAY_PAUSE, R.drawable.fullscreen_playback_playpause_s));
        landscapeButtons.add(new Toolbar.ToolbarItem(Toolbar.ActionType.SOUND, R.drawable.landscape_sound_selector));
        landscapeButtons.add(new Toolbar.ToolbarItem(Toolbar.ActionType.ENLARGE, R.drawable.landscape_enlarge_selector));
    }

    private void initToolbarContainer() {
        toolbarContainer.bindViews();
        // getToolbar returns null until this has run.
        toolbar = toolbarContainer.getToolbar();
    }

    public void setLandscapeMode(boolean isLandscape) {
        if (isLandscape) {
            showLandscapeToolbar();
        } else {
            showPortraitToolbar();
        }
    }

    private void showPortraitToolbar() {
        toolbarContainer.getToolBarRightControler().setVisibility(View.VISIBLE);
        toolbarContainer.getToolBarLeftControler().setVisibility(View.VISIBLE);
        toolbarContainer.setBackgroundResource(R.drawable.toolbar_bg);
        int maxIconCount;
        // The count is capped at Toolbar.maxVisibleItems. For example, on a 1080-pixel-wide screen
        // with five buttons and a cap of at least five, each button is 1080 / 5 = 216 pixels.
        maxIconCount = (portraitButtons.size() > Toolbar.maxVisibleItems)
                ? Toolbar.maxVisibleItems
                : portraitButtons.size();
        int buttonWidth = playbackManager.getResources().getDisplayMetrics().widthPixels / maxIconCount;
        // The list to display is passed first and the other orientation's list second.
        toolbarContainer.getToolbar().setItems(portraitButtons, landscapeButtons, buttonWidth);
    }

    private void showLandscapeToolbar() {
        toolbarContainer.getToolBarRightControler().setVisibility(View.INVISIBLE);
        toolbarContainer.getToolBarLeftControler().setVisibility(View.INVISIBLE);

        // A color of 0 is fully transparent, so these views show no background color in landscape.
        toolbarContainer.getRootView().getRootView().getRootView().getRootView().setBackgroundColor(0);
        toolbarContainer.getRootView().getRootView().getRootView().setBackgroundColor(0);
        toolbarContainer.getRootView().getRootView().setBackgroundColor(0);
        toolbarContainer.getRootView().setBackgroundColor(0);

        toolbarContainer.setBackgroundResource(R.drawable.toolbar_landscape_bg);
        // The width is divided by the button count plus two. For example, 1920 pixels and five
        // buttons give 1920 / 7 = 274 pixels after integer division.
        int buttonWidth = playbackManager.getResources().getDisplayMetrics().widthPixels / (landscapeButtons.size() + 2);
        toolbarContainer.getToolbar().setItems(landscapeButtons, portraitButtons, buttonWidth);
    }

    private void setupToolbarListener() {
        Toolbar.ButtonClickListener clickListener = new Toolbar.ButtonClickListener() {
            @Override
            public void onItemClick(Toolbar.ActionImageButton item) {
                Toolbar.ActionType actionType = item.getItemData().getType();
                // Only STOP_ALL is handled here; every other action type is handled by its own
                // controller's listener.
                switch (actionType) {
                    case STOP_ALL:
                        playbackManager.getWindowController().stopAllItems(true);
                        break;
                }
            }
        };
        toolbarContainer.getToolbar().addClickListener(clickListener);
    }

    private void createControllers() {
        captureController = new CapturePicController(playbackManager, toolbar);
        recordController = new RecordController(playbackManager, toolbar);
        playPauseController = new PlayPauseController(playbackManager, toolbar);
        soundController = new SoundController(playbackManager, toolbar);
        enlargeController = new ZoomController(playbackManager, toolbar);
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    /**
     * TimeBarController reaches this through the fragment to clear the record marks before
     * restarting playback.
     */
    public RecordController getRecordController() {
        return recordController;
    }

    public ZoomController getEnlargeController() {
        return enlargeController;
    }

    public SoundController getSoundController() {
        return soundController;
    }

    /**
     * Both enable and disable work through the play/pause controller, which switches all six
     * action types.
     */
    public void enableAllButtons() {
        playPauseController.enableButtons();
    }

    public void disableAllButtons() {
        playPauseController.disableButtons();
    }

    public void updateToolbar(PlayWindow p) {
        // The record mark is set only for a PLAYING or PAUSE window whose channel is recording; a
        // window in any other state has its marks cleared.
        if (p.getState() == PlayWindow.State.PLAYING || p.getState() == PlayWindow.State.PAUSE) {
            if (p.getChannel().isRecording()) {
                recordController.setRecording(p, true);
            } else {
                recordController.setRecording(p, false);
            }
        } else {
            recordController.setRecording(p, false);
        }
        // Sound is refreshed before play/pause, and both use the same window p.
        soundController.updateSoundButton(p);
        playPauseController.updatePlayPauseButton(p);
    }
}
