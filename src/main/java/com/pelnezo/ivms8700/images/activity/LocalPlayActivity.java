/*
 * Plays one local recording on a SurfaceView through PlayerController and keeps the on-screen
 * controls in step with the controller's state, which the code reads as 0, 1 or 2. Lifecycle
 * callbacks start playback shortly after resume, pause it when the activity leaves the foreground
 * and stop it on destroy. While playback runs, a ProgressTask ticks every 200 ms to move the time
 * label and seek bar and to hide idle controls. Seeks from the bar run through an ActionManager
 * queue, and captures bump the "index/count" title. The back key, the title back button, playback
 * end and a failed start all leave through goBack, which reopens ImagesViewActivity at the
 * matching image.
 */
package com.pelnezo.ivms8700.images.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnezo.ivms8700.R;
import com.pelnezo.ivms8700.base.BaseActivity;
import com.pelnezo.ivms8700.component.play.PlayerController;
import com.pelnezo.ivms8700.util.IntentUtils;
import com.pelnezo.ivms8700.util.Md5Util;
import com.pelnezo.ivms8700.util.action.ActionManager;
import com.pelnezo.ivms8700.util.action.Operation;
import com.pelnezo.ivms8700.util.ToastUtil;

import java.io.IOException;
import java.util.Calendar;

public class LocalPlayActivity extends BaseActivity  implements View.OnClickListener, Animation.AnimationListener, SeekBar.OnSeekBarChangeListener  {

    /**
     * Created on the main thread in onCreate; onResume uses it to delay the first startPlayback.
     */
    private Handler uiHandler;

    private static final String TAG = "LocalPlayActivity";



    private RelativeLayout rootLayout;
    private RelativeLayout navigationLayout;
    private LinearLayout progressLayout;
    private LinearLayout toolbarLayout;
    private RelativeLayout playWindowLayout;
    private SurfaceView surfaceView;
    private ImageView flashImage;

    private Button startButton;
    private Button playPauseButton;
    private Button captureButton;
    private Button soundButton;

    private TextView playedTimeView;
    private TextView totalTimeView;

    private SeekBar progressSeekBar;
    private LinearLayout blankLeftLayout;
    private LinearLayout blankRightLayout;

    private String filePath;

    /**
     * True while the navigation, progress and toolbar layouts are GONE; a root-layout click or the
     * 10-second idle check in updateProgress flips it.
     */
    private boolean controlsHidden = false;
    /**
     * Set while the user drags the seek bar so updateProgress stops moving it; cleared only after
     * the queued SeekAction has run.
     */
    private boolean seeking = false;

    private PlayerController playController = new PlayerController();
    /**
     * Marks a pause made by onPause, so onResume resumes only playback it paused itself and leaves
     * a user pause alone.
     */
    private boolean pausedByActivity = false;
    /**
     * Blocks capture from re-entering while a capture is underway; it is set and cleared within
     * the same call.
     */
    private boolean capturing = false;

    /**
     * Fades the flash overlay from opaque to transparent over the 300 ms set in onCreate; the
     * listener shows flashImage at the start and hides it at the end.
     */
    private final Animation flashAnimation = new AlphaAnimation(1.0f, 0.0f);
    /**
     * One player is reused for every shutter sound: it is reset before each play and released in
     * onDestroy.
     */
    private final MediaPlayer shutterPlayer = new MediaPlayer();

    /**
     * Controller duration, used as the seek bar maximum, as the seek denominator and, via
     * formatTime, as seconds; it starts at 1 so the seek fraction has a nonzero divisor before
     * startPlayback sets it.
     */
    private int duration = 1;
    private ProgressTask progressTask;
    /**
     * Wall-clock millis of the last touch; updateProgress hides the controls once 10 s have passed
     * since this time.
     */
    private long lastTouchTime;

    /**
     * Portrait height of the navigation bar, read once from its layout params in findViews;
     * landscape layout uses half of this value.
     */
    private int navHeight;
    /**
     * First number of the "index/count" title; goBack hands this value minus one to
     * ImagesViewActivity.
     */
    private int currentIndex;
    private int allCount;

    /**
     * Queue that runs the SeekAction operations added in onStopTrackingTouch.
     */
    private ActionManager taskQueue = new ActionManager();

    /**
     * Reads current_index, all_count and file_path from the extras; with no extras they stay 0, 0
     * and null. initTitleBar must run before findViews, which overwrites mTitle. The receiver
     * registered here is unregistered in onDestroy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.localplay_activity);

        initTitleBar();

        Bundle bundle = getIntent().getExtras();
        if (bundle != null ) {
            currentIndex = bundle.getInt("current_index");
            allCount = bundle.getInt("all_count");
            filePath = bundle.getString("file_path");
        }

        flashAnimation.setDuration(300);


        uiHandler = new Handler();

        findViews();
        setListeners();
        // Seeds the idle timer; with lastTouchTime left at 0, the first progress tick would
        // already be past 10 s and would hide the controls at once.
        updateTouchTime();

        // Custom action; the receiver only clears the sound button's selected look.
        IntentFilter filter = new IntentFilter("com.pelnezo.ivms8700.phone_state");
        registerReceiver(phoneStateReceiver, filter);
    }

    /**
     * 初始化标题栏
     */
    private void initTitleBar() {
        mTitle = (TextView) findViewById(R.id.title_title);
        mTitle.setText(R.string.tx_img_manage);
        mBack = findViewById(R.id.title_back);
        mBack.setOnClickListener(this);
        findViewById(R.id.title_operation).setVisibility(View.INVISIBLE);
    }

    /**
     * Reapplies the layout on each start, since the play window's size depends on the current
     * orientation and the screen width.
     */
    @Override
    public void onStart() {
        super.onStart();
        updateLayoutForOrientation();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // In state 0 nothing has started yet, so startPlayback is posted with a 20 ms delay
        // instead of running inline; if it fails the activity leaves through goBack.
        if (playController.getState() == 0) {
            /**延时执行*/
            uiHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (!startPlayback()) {
                        goBack();
                    }

                }
            }, 20L);
        } else if (pausedByActivity) {
            resumePlayback();
            pausedByActivity = false;
        }
    }

    /**
     * Pauses only in state 1 and records that this pause came from the lifecycle, so the matching
     * onResume can undo it.
     */
    @Override
    protected void onPause() {
        if (1 == playController.getState()) {
            pausePlayback();
            pausedByActivity = true;
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Stops any started playback, which also cancels ProgressTask and drops the keep-screen-on
     * flag. Then it unregisters the receiver added in onCreate and releases the shutter player,
     * which cannot be used after this.
     */
    @Override
    protected void onDestroy() {
        if (playController.getState() != 0) {
            stopPlayback();
            pausedByActivity = false;
        }

        unregisterReceiver(phoneStateReceiver);

        shutterPlayer.release();

        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

            ((RelativeLayout.LayoutParams) progressLayout.getLayoutParams()).addRule(RelativeLayout.BELOW, R.id.localplay_navigationbar_layout);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

            ((RelativeLayout.LayoutParams) progressLayout.getLayoutParams()).addRule(RelativeLayout.BELOW, R.id.localplay_playwindow_layout);
        }
        updateLayoutForOrientation();
    }

    /**
     * Every touch anywhere, including on the controls, resets the idle timer before normal
     * dispatch.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        updateTouchTime();
        return super.dispatchTouchEvent(ev);
    }

    private void updateTouchTime() {
        lastTouchTime = Calendar.getInstance().getTimeInMillis();
    }

    /**
     * Binds all views, then replaces the title text set by initTitleBar with e.g. "3/10".
     */
    private void findViews() {

        playedTimeView = (TextView) findViewById(R.id.localplay_played_time_textview);
        totalTimeView = (TextView) findViewById(R.id.localplay_total_time_textview);
        progressSeekBar = (SeekBar) findViewById(R.id.localplay_progress_seekbar);
        rootLayout = (RelativeLayout) findViewById(R.id.localplay_root_layout);
        surfaceView = (SurfaceView) findViewById(R.id.localplay_surfaceview);
        flashImage = (ImageView) findViewById(R.id.localplay_flash_imageview);
        startButton = (Button) findViewById(R.id.localplay_startplaybtn);
        playPauseButton = (Button) findViewById(R.id.localplay_play_pause_btn);
        captureButton = (Button) findViewById(R.id.localplay_capture_btn);
        soundButton = (Button) findViewById(R.id.localplay_sound_btn);
        navigationLayout = (RelativeLayout) findViewById(R.id.localplay_navigationbar_layout);
        progressLayout = (LinearLayout) findViewById(R.id.localplay_progress_layout);
        toolbarLayout = (LinearLayout) findViewById(R.id.localplay_toolbar_layout);
        playWindowLayout = (RelativeLayout) findViewById(R.id.localplay_playwindow_layout);
        blankLeftLayout = (LinearLayout) findViewById(R.id.localplay_toolbar_blank_layout_left);
        blankRightLayout = (LinearLayout) findViewById(R.id.localplay_toolbar_blank_layout_right);

        String currentTitle = String.format("%d/%d", currentIndex, allCount);
        mTitle.setText(currentTitle);

        // Read here, before updateLayoutForOrientation in onStart can halve the height in the same
        // params object.
        navHeight = ((RelativeLayout.LayoutParams) navigationLayout.getLayoutParams()).height;
    }

    private void setListeners() {
        mBack.setOnClickListener(this);
        startButton.setOnClickListener(this);
        startButton.setOnClickListener(this);
        playPauseButton.setOnClickListener(this);
        captureButton.setOnClickListener(this);
        soundButton.setOnClickListener(this);
        rootLayout.setOnClickListener(this);
        progressSeekBar.setOnSeekBarChangeListener(this);
        flashAnimation.setAnimationListener(this);

        IntentFilter screenStateFilter = new IntentFilter();
        screenStateFilter.addAction(Intent.ACTION_SCREEN_OFF);
        screenStateFilter.addAction(Intent.ACTION_SCREEN_ON);

        // Playback reaching its end leaves the screen the same way as the back button.
        playController.setCallback(new PlayerController.Callback() {

            @Override
            public void onFinished() {
                goBack();
            }
        });
    }

    /**
     * Landscape goes fullscreen, halves the navigation bar, hides back, lets the play window fill
     * the parent and anchors the progress bar under the navigation bar. Portrait restores
     * navHeight, sizes the play window to 4:3 of the screen width and anchors the progress bar
     * under it. Any other orientation value changes nothing.
     */
    private void updateLayoutForOrientation() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

            // Halved from the stored portrait height, e.g. 96 px gives 48, so repeated landscape
            // calls stay at half and do not keep shrinking.
            int navHeight2 = navHeight / 2;
            ((RelativeLayout.LayoutParams) navigationLayout.getLayoutParams()).height = navHeight2;
            mBack.setVisibility(View.INVISIBLE);

            ((RelativeLayout.LayoutParams) progressLayout.getLayoutParams()).addRule(RelativeLayout.BELOW, R.id.localplay_navigationbar_layout);

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) playWindowLayout.getLayoutParams();
            params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
            params.height = RelativeLayout.LayoutParams.MATCH_PARENT;
            playWindowLayout.setLayoutParams(params);

            blankLeftLayout.setVisibility(View.INVISIBLE);
            blankRightLayout.setVisibility(View.INVISIBLE);
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

            ((RelativeLayout.LayoutParams) navigationLayout.getLayoutParams()).height = navHeight;
            mBack.setVisibility(View.VISIBLE);

            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            int width = dm.widthPixels;

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) playWindowLayout.getLayoutParams();
            params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
            // A 4:3 window: a screen 1080 pixels wide gives a height of 810.
            params.height = (int) (width * 0.75f);
            playWindowLayout.setLayoutParams(params);

            ((RelativeLayout.LayoutParams) progressLayout.getLayoutParams()).addRule(RelativeLayout.BELOW, R.id.localplay_playwindow_layout);

            blankLeftLayout.setVisibility(View.GONE);
            blankRightLayout.setVisibility(View.GONE);
        }

    }

    /**
     * Root-layout clicks reach this only when no clickable child takes them, and they show or hide
     * the controls.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.localplay_startplaybtn:
                togglePlayback();
                break;
            case R.id.localplay_play_pause_btn:
                togglePause();
                break;
            case R.id.localplay_capture_btn:
                capture();
                break;
            case R.id.title_back:
                goBack();
                break;
            case R.id.localplay_sound_btn:
                toggleSound();
                break;
            case R.id.localplay_root_layout:
                toggleControls();
                break;
        }
    }

    /**
     * The centre start button resumes in state 2 and otherwise opens the file anew;
     * startPlayback's result is ignored here.
     */
    private void togglePlayback() {
        if (2 == playController.getState()) {
            resumePlayback();
        } else {
            startPlayback();
        }
    }

    /**
     * Acts only in states 1 and 2; in state 0 the button does nothing.
     */
    private void togglePause() {
        if (1 == playController.getState()) {
            pausePlayback();
        } else if (2 == playController.getState()) {
            resumePlayback();
        }
    }

    /**
     * Ignored in state 0. On success both counters grow, so "3/10" becomes "4/11" and goBack aims
     * one image further; on failure a toast is shown. The flash and shutter sound run either way.
     */
    private void capture() {
        if (playController.getState() == 0 || capturing) {
            return;
        }
        capturing = true;

        if (playController.capturePicture()) {
            currentIndex += 1;
            allCount += 1;
            String currentTitle = String.format("%d/%d", currentIndex, allCount);
            mTitle.setText(currentTitle);
        } else {
            ToastUtil.showShortToast(this, R.string.tx_capture_fail);
        }

        flashImage.startAnimation(flashAnimation);
        playShutterSound();

        capturing = false;
    }

    /**
     * Changes only the sound button's selected look. It clears it when selected and isAudioOn
     * returns true, and sets it when unselected and isRecording returns true; otherwise the button
     * is left unchanged.
     */
    private void toggleSound() {
        if (soundButton.isSelected()) {
            if (playController.isAudioOn()) {
                soundButton.setSelected(false);
            }
        } else {
            if (playController.isRecording()) {
                soundButton.setSelected(true);
            }
        }
    }

    private void toggleControls() {
        if (!controlsHidden) {
            hideControls();
        } else {
            showControls();
        }
    }

    private void showControls() {
        navigationLayout.setVisibility(View.VISIBLE);
        progressLayout.setVisibility(View.VISIBLE);
        toolbarLayout.setVisibility(View.VISIBLE);
        controlsHidden = false;

        rootLayout.setBackgroundColor(getResources().getColor(R.color.list_bg_white));
    }

    /**
     * With the controls hidden only the play window remains, on a black background; showControls
     * restores the white list background.
     */
    private void hideControls() {
        navigationLayout.setVisibility(View.GONE);
        progressLayout.setVisibility(View.GONE);
        toolbarLayout.setVisibility(View.GONE);
        controlsHidden = true;

        rootLayout.setBackgroundColor(getResources().getColor(R.color.black));
    }

    /**
     * On failure it shows a toast and returns false, and onResume then leaves the screen. On
     * success it keeps the screen on, reads the duration for the total label and the seek maximum,
     * refreshes the buttons and starts a fresh ProgressTask.
     */
    private boolean startPlayback() {
        boolean success = false;

        if (!playController.start(filePath, surfaceView.getHolder())) {
            Toast.makeText(this, R.string.tx_PlayFail, Toast.LENGTH_SHORT).show();
        } else {
            keepScreenOn();
            toggleSound();

            // Truncated to int; formatTime treats it as seconds, so 3725 shows as "01:02:05".
            duration = (int) playController.getDuration();
            totalTimeView.setText(formatTime(duration));
            progressSeekBar.setMax(duration);

            updateButtons();
            progressTask = new ProgressTask();
            progressTask.execute();

            success = true;
        }

        return success;
    }

    /**
     * Safe to call twice: the task reference is cleared and the controller is stopped only when
     * its state is not 0.
     */
    private void stopPlayback() {
        allowScreenOff();

        if (progressTask != null) {
            // Cancelling without interrupt lets the loop finish its current sleep of up to 200 ms,
            // after which its isCancelled checks stop it.
            progressTask.cancel(false);
            progressTask = null;
        }

        if (playController.getState() != 0) {
            playController.stop();
            updateButtons();
        }
    }

    /**
     * The screen flag and the buttons change only when the controller reports that the pause
     * succeeded; resumePlayback follows the same rule.
     */
    private void pausePlayback() {
        if (playController.pause()) {
            allowScreenOff();
            updateButtons();
        }
    }

    private void resumePlayback() {
        if (playController.resume()) {
            keepScreenOn();
            updateButtons();
        }
    }

    /**
     * State 0 shows the start button and hides the time labels. State 1 hides the start button,
     * shows the labels and enables capture and sound. State 2 shows the start button, marks pause
     * selected and disables capture and sound, leaving the labels as they are.
     */
    private void updateButtons() {
        switch(playController.getState()) {
            case 0:
                startButton.setVisibility(View.VISIBLE);
                playedTimeView.setVisibility(View.INVISIBLE);
                totalTimeView.setVisibility(View.INVISIBLE);

                playPauseButton.setSelected(false);
                break;
            case 1:
                startButton.setVisibility(View.INVISIBLE);
                playedTimeView.setVisibility(View.VISIBLE);
                totalTimeView.setVisibility(View.VISIBLE);

                playPauseButton.setSelected(false);
                captureButton.setEnabled(true);
                soundButton.setEnabled(true);
                break;
            case 2:
                startButton.setVisibility(View.VISIBLE);

                playPauseButton.setSelected(true);
                captureButton.setEnabled(false);
                soundButton.setEnabled(false);
                break;
        }
    }

    /**
     * Runs on the UI thread about every 200 ms from ProgressTask. Position is read only in state
     * 1, so the label and the bar freeze while paused, but the idle check runs in every state.
     */
    private void updateProgress() {
        if (1 == playController.getState()) {
            int position = playController.getPosition();
            String positionText = formatTime(position);
            playedTimeView.setText(positionText);

            // While the user drags, the bar keeps their thumb position instead of jumping back to
            // playback.
            if (!seeking) {
                progressSeekBar.setProgress(position);
            }
        }

        if (!controlsHidden) {
            long currentTime = Calendar.getInstance().getTimeInMillis();
            // 10 000 ms since the last dispatched touch.
            if (currentTime - lastTouchTime >= (10 * 1000)) {
                hideControls();
            }
        }
    }

    /**
     * Hours do not wrap at 24: 3725 gives "01:02:05" and 90000 gives "25:00:00".
     */
    private String formatTime(long timeInSecond) {
        int hours = (int) (timeInSecond / 3600);
        int minutes = (int) (timeInSecond % 3600 / 60);
        int seconds = (int) (timeInSecond % 60);

        return String.format("%02d:%02d:%02d", hours, minutes, seconds);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
            boolean fromUser) {

    }

    /**
     * Freezes updateProgress's bar updates until the resulting SeekAction clears the flag.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        seeking = true;
    }

    /**
     * Queues the seek with the bar's final position rather than seeking on every progress change.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        int progress = progressSeekBar.getProgress();

        taskQueue.addAction(new SeekAction(progress));

        try {
            Thread.sleep(400);
        } catch (InterruptedException e) {
            // ignore
        }
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        flashImage.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    @Override
    public void onAnimationStart(Animation animation) {
        flashImage.setVisibility(View.VISIBLE);
    }

    /**
     * Reset lets the single player take a new data source on each capture. The raw resource
     * descriptor is closed in finally whether or not setup succeeded, and errors are only logged
     * so capture still completes.
     */
    private void playShutterSound() {
        AssetFileDescriptor file = null;
        try {
            shutterPlayer.reset();

            file = getResources().openRawResourceFd(R.raw.paizhao);
            shutterPlayer.setDataSource(file.getFileDescriptor(),
                    file.getStartOffset(), file.getLength());
            shutterPlayer.prepare();
            shutterPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (file != null) {
                try {
                    file.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Moves the index back by one, so currentIndex 4 sends current_image_index 3, then finishes
     * this activity.
     */
    public void goBack() {
        int targetIndex = currentIndex;
        targetIndex -= 1;

        Bundle bundle = new Bundle();
        bundle.putInt("current_image_index", targetIndex);
        IntentUtils.startActivity(this, ImagesViewActivity.class, bundle);

        finish();
    }

    /**
     * Back is consumed and routed through goBack; other keys keep default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;

        if (KeyEvent.KEYCODE_BACK == keyCode) {
            goBack();
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }

        return handled;
    }

    /**
     * The screen stays on while playback runs; allowScreenOff clears the flag on pause and stop.
     */
    private void keepScreenOn() {
        Log.d(TAG, "**************保持屏幕常亮");
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void allowScreenOff() {
        Log.d(TAG, "**************取消屏幕常亮");
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * The background loop only publishes ticks; all view work happens in onProgressUpdate on the
     * UI thread.
     */
    private class ProgressTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            while (!isCancelled()) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    // ignore
                }

                // Skips a last tick when the task was cancelled during the sleep.
                if (!isCancelled()) {
                    publishProgress();
                }
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            updateProgress();
        }
    }

    /**
     * Turns a bar position into a fraction of the duration, so 30 of 120 becomes 0.25. It then
     * clears seeking so the bar follows playback again.
     */
    private class SeekAction implements Operation {

        int progress;

        SeekAction(int progress) {
            this.progress = progress;
        }

        @Override
        public void execute() {
            playController.seekTo(progress * 1.0 / duration);
            seeking = false;
        }

        @Override
        public int getOperationType() {
            return 0;
        }

    }

    /**
     * Only the custom phone-state action matters: while the controller reports audio on, the sound
     * button loses its selected look.
     */
    private BroadcastReceiver phoneStateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (Md5Util.isBlank(intent.getAction())) {
                return;
            }
            if (intent.getAction().equals("com.pelnezo.ivms8700.phone_state")) {
                if (playController != null) {
                    if (playController.isAudioOn()) {
                        if (soundButton != null) {
                            soundButton.setSelected(false);
                        }
                    }
                }
            }
        }
    };

}
