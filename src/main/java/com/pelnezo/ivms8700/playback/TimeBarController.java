/*
 * Connects the time bar view to playback. It shows record segments and the current time, turns a
 * date picked on the bar into a new playback request, and moves the bar as playback goes on.
 * currentDate is a single Date changed in place by setCurrentToNow, setCurrentTime and
 * onTimeChanged, and each change is pushed to the top controller's clock. The progress listener on
 * the shared playback manager moves the bar to the channel's playback time only while the selected
 * window is PLAYING and the bar is not being touched. Segment begin and end strings are parsed in
 * one of two formats, chosen through setAltTimeFormat.
 */
package com.pelnezo.ivms8700.playback;

import android.view.View;
import android.widget.FrameLayout;

import com.pelnezo.ivms8700.R;
import com.pelnezo.ivms8700.component.play.PlayManager2;
import com.pelnezo.ivms8700.component.play.PlayerBase;
import com.pelnezo.ivms8700.live.bean.BaseChannel;
import com.pelnezo.ivms8700.playback.bean.RecordSegment;
import com.pelnezo.ivms8700.util.DateTimeUtils;
import com.pelnezo.ivms8700.util.DayBounds;
import com.pelnezo.ivms8700.util.ToastUtil;
import com.pelnezo.ivms8700.widget.PlayWindow;
import com.pelnezo.ivms8700.widget.TimeBar;

import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * Playback TimeBar Controller
 */
public class TimeBarController {
    private PlaybackFragment playbackManager;
    private FrameLayout container;
    /**
     * When true, the calendar button is made visible; when false, its visibility is left as the
     * layout sets it.
     */
    private boolean showCalendar;

    private TimeBar timeBar;
    private View calendarButton;

    /**
     * Changed with setTime rather than replaced, so the same instance is handed to the time bar
     * and the top controller on every update.
     */
    private Date currentDate = new Date();

    private boolean useAltTimeFormat = false;

    public TimeBarController(PlaybackFragment manager, FrameLayout container, boolean showCalendar) {
        playbackManager = manager;
        this.container = container;
        this.showCalendar = showCalendar;
        // initViews must run first because the listeners use timeBar. initViews also calls
        // setCurrentToNow, which needs the fragment's top controller to exist already.
        initViews();
        initListeners();
    }

    private void initViews() {
        timeBar = (TimeBar) container.findViewById(R.id.playback_timebar);
        calendarButton = container.findViewById(R.id.playback_timebar_calendar);
        if (showCalendar) calendarButton.setVisibility(View.VISIBLE);
        setCurrentToNow();
    }

    private void initListeners() {
        timeBarListener = new TimeBar.Listener() {
            @Override
            public void onDateSelected(Calendar date) {
                PlayWindow pw = playbackManager.getPlayerView();
                // No window or an IDLE window ignores the selection; otherwise the window is moved
                // to REQUEST_PLAYING once the segment list is found not empty.
                if (pw != null && pw.getState() != PlayWindow.State.IDLE) {
                    BaseChannel ch = pw.getChannel();
                    LinkedList<RecordSegment> list;
                    // The playable range runs from the first segment's begin time to the last
                    // segment's end time of the cloned list. An empty or null list leaves the
                    // state unchanged and makes no request.
                    if (ch != null && (list = ch.getRemoteFileListWithClone()) != null
                            && list.size() != 0) {
                        // The record marks are cleared because playback is about to be restarted
                        // at a new time.
                        pw.setState(PlayWindow.State.REQUEST_PLAYING);
                        playbackManager.getToolbarController().getRecordController()
                                .setRecording(pw, false);
                        long startTime = parseTime(list.getFirst().getBeginTime());
                        long endTime = parseTime(list.getLast().getEndTime());
                        long selectTime = date.getTimeInMillis();
                        // Example with segments from 08:00 to 10:00: picking 07:30 starts playback
                        // at 08:00, picking 09:15 plays from 09:15 to 10:00, and picking 10:00 or
                        // later shows a toast and makes no request.
                        if (selectTime >= startTime) {
                            if (selectTime >= endTime) {
                                ToastUtil.showShortToast(playbackManager.getActivity(), R.string.kErrorPlaybackNoRecording);
                                // The window is set back to PLAYING, whatever state it had before
                                // the pick.
                                pw.setState(PlayWindow.State.PLAYING);
                                return;
                            }
                            startTime = selectTime;
                        }
                        if (pw.getChannel() != null && pw.getDevice() != null) {
                            playbackManager.getWindowController().startItemPlayback(pw, pw.getDevice(), pw.getChannel(),
                                    startTime, endTime, false);
                        }
                    }
                }
            }

            @Override
            public void onTimeChanged(long currentPosition) {
                // A time from the bar updates currentDate and the top clock but not the bar
                // itself, because the bar is where the time came from.
                currentDate.setTime(currentPosition);
                playbackManager.getTopController().setTime(currentDate);
            }
        };

        playbackCallback = new PlayerBase.OnProgressListener() {
            @Override
            public void onProgress(PlayerBase player) {
                PlayWindow pw = playbackManager.getPlayerView();
                // Surfaces are compared by reference, so progress reported by players of other
                // windows is ignored.
                if (player.getSurfaceView() == pw.getContainer().getSurfaceView()) {
                    // Skipped while the bar is touched, so a drag in progress is not overwritten
                    // by playback position.
                    if (!timeBar.getTouchDownFlag() && pw.getState() == PlayWindow.State.PLAYING) {
                        long newTime = player.getChannel().getCurrentPlaybackTime();
                        setCurrentTime(newTime);
                    }
                }
            }
        };

        timeBar.setTimeBarCallback(timeBarListener);
        PlayManager2.getPlaybackManager().setProgressListener(playbackCallback);
    }

    /**
     * Both fields are assigned in initListeners.
     */
    private TimeBar.Listener timeBarListener;
    private PlayerBase.OnProgressListener playbackCallback;

    /**
     * Either parser yields epoch milliseconds, which onDateSelected compares with
     * Calendar.getTimeInMillis.
     */
    private long parseTime(String time) {
        return useAltTimeFormat ?
                DateTimeUtils.parseCompactMillis(time) :
                DateTimeUtils.parseIso8601Millis(time);
    }

    /**
     * Only the background changes with orientation; when showCalendar is set, the calendar button
     * stays visible in both orientations.
     */
    public void setLandscape(boolean landscape) {
        if (landscape) {
            container.setBackgroundResource(R.drawable.toolbar_landscape_bg);
            if (showCalendar) calendarButton.setVisibility(View.VISIBLE);
        } else {
            container.setBackgroundResource(R.drawable.list_under_bar);
            if (showCalendar) calendarButton.setVisibility(View.VISIBLE);
        }
        timeBar.setLandscape(landscape);
    }

    public void setRecordSegments(List<RecordSegment> segments) {
        timeBar.setSegments(segments);
    }

    public void appendRecordSegments(List<RecordSegment> segments) {
        timeBar.appendSegments(segments);
        // After appending, the top clock is refreshed with the unchanged currentDate.
        playbackManager.getTopController().setTime(currentDate);
    }

    public void setCurrentToNow() {
        // Sets currentDate to the first entry from DayBounds.getDayBounds(), not to the current
        // instant.
        currentDate.setTime(DayBounds.getDayBounds()[0].getTimeInMillis());
        timeBar.setDate(currentDate);
        playbackManager.getTopController().setTime(currentDate);
    }

    /**
     * Called by the progress listener and by outside code; moves the bar and the top clock
     * together.
     */
    public void setCurrentTime(long time) {
        currentDate.setTime(time);
        timeBar.setCurrentTime(currentDate);
        playbackManager.getTopController().setTime(currentDate);
    }

    public void setAltTimeFormat(boolean altTimeFormat) {
        useAltTimeFormat = altTimeFormat;
    }
}
