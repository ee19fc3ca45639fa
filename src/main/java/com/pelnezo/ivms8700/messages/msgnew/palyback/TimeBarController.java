/*
 * Ties the playback time bar to the current window in both directions. Picking a time on the bar
 * clamps it to the window's recorded segments and restarts playback there through the window
 * controller, while dragging only updates the top bar's clock. During playback, progress callbacks
 * from the playback manager move the bar and clock to the channel's current playback time unless
 * the user is touching the bar. Every update reuses the single currentDate instance.
 */
package com.pelnezo.ivms8700.messages.msgnew.palyback;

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
import com.pelnezo.ivms8700.widget.PlayWindow.State;
import com.pelnezo.ivms8700.widget.TimeBar;

import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class TimeBarController {

	private TimeBar timeBar;
	private FrameLayout container;
	private TimeBar.Listener timeBarCallback;
	private MsgPlayBackActivity activity;
	private PlayerBase.OnProgressListener playbackListener;
	/**
	 * One mutable Date reused for every time shown; it is set in place and then handed to the time
	 * bar and the top bar.
	 */
	private Date currentDate = new Date();

	public TimeBarController(MsgPlayBackActivity activity, FrameLayout container) {
		this.activity = activity;
		this.container = container;

		findViews();
		registerListeners();
	}

	private void findViews() {
		timeBar = (TimeBar) container.findViewById(R.id.playback_timebar);
	}

	/**
	 * 注册事件.
	 * 函数名称: registerListeners
	 * @return void
	 */
	private void registerListeners() {
		// 时间播放条事件.
		timeBarCallback = new TimeBar.Listener() {
			@Override
			public void onDateSelected(Calendar time) {
				/** 计算回放时间 */
				PlayWindow window = activity.getPlayer();
				// An idle window ignores the selection, as does a window whose channel is null or
				// has no record segments.
				if (window.getState() == State.IDLE) {
					return;
				}
				BaseChannel playbackChannel = window.getChannel();
				if (playbackChannel != null) {
					LinkedList<RecordSegment> recordSegmentList = playbackChannel.getRemoteFileListWithClone();

					if (recordSegmentList == null || recordSegmentList.size() == 0) {
						return;
					}
					// 播放状态设为加载状态
					window.setState(State.REQUEST_PLAYING);
					
					// 清除录像状态
					activity.getToolbarController().getRecordController().setRecording(window, false);

					// The first segment's begin and the last segment's end are taken as the
					// seekable bounds, so the list is expected in time order.
					long firstDate = DateTimeUtils.parseIso8601Millis(recordSegmentList.getFirst().getBeginTime());
					Date date = new Date(firstDate);
					System.out.println(date.toLocaleString());

					// 录像段最大结束时间
					long lastDate = DateTimeUtils.parseIso8601Millis(recordSegmentList.getLast().getEndTime());

					// 当前选择的时间
					long currentDate = time.getTimeInMillis();

					// The local currentDate shadows the field here. Times before the first begin
					// move up to it; times at or after the last end are refused with a toast, the
					// window goes back to PLAYING and recording stays cleared. With segments
					// 10:00–11:00 and 14:00–15:00, 09:30 plays from 10:00, 12:00 is passed on
					// unchanged and 15:00 is refused.
					if (currentDate < firstDate) {
						currentDate = firstDate;
					} else if (currentDate >= lastDate) {
						ToastUtil.showShortToast(activity, R.string.kErrorPlaybackNoRecording);
						window.setState(State.PLAYING);
						return;
					}

					// 播放当前时间点前后的录像文件
					activity.getWindowController().startPlayback(window, currentDate, window.getChannel().isAudioOpen());

				}
			}

			@Override
			public void onTimeChanged(long currentTimeMillis) {
				/** 拖动时间条时更新顶部时间 */
				currentDate.setTime(currentTimeMillis);
				activity.getTopBarController().setTime(currentDate);
			}
		};

		// 播放过程中时间重置显示
		playbackListener = new PlayerBase.OnProgressListener() {
			@Override
			public void onProgress(PlayerBase player) {
				PlayWindow window = activity.getPlayer();
				// 进度条线程实时的获取当前时间的时间戳并返回该进度条
				if (player.getSurfaceView() == window.getContainer().getSurfaceView()) {
					// The surface comparison drops progress from other players, and updates pause
					// while the bar is held down so they do not fight a drag.
					if (!timeBar.getTouchDownFlag() && window.getState() == State.PLAYING) {
						long time = player.getChannel().getCurrentPlaybackTime();

						setPlaybackTime(time);
					}
				}
			}
		};

		// 注册时间条回调和播放进度回调
		timeBar.setTimeBarCallback(timeBarCallback);
		PlayManager2.getPlaybackManager().setProgressListener(playbackListener);
	}

	public void setLandscape(boolean landscape) {
		// 设置背景
		if (landscape) {
			container.setBackgroundResource(R.drawable.toolbar_landscape_bg);
		} else {
			container.setBackgroundResource(R.drawable.list_under_bar);

		}

		timeBar.setLandscape(landscape);
	}

	/**
	 * 设置需要时间条上绘制的时间段.
	 * 函数名称: setRecordSegments
	 * @param recordSegments  
	 * @return void
	 */
	public void setRecordSegments(List<RecordSegment> recordSegments) {
		timeBar.setSegments(recordSegments);
	}

	/**
	 * 重置时间条.
	 * 函数名称: refreshTime
	 * @return void
	 */
	public void refreshTime() {
		// Resets to the first element of DayBounds.getDayBounds() and pushes that time to both the
		// bar and the top bar.
		currentDate.setTime(DayBounds.getDayBounds()[0].getTimeInMillis());
		timeBar.setDate(currentDate);
		activity.getTopBarController().setTime(currentDate);
	}

	/**
	 * 设置回放时间.
	 * 函数名称: setPlaybackTime
	 * @param time
	 *            - 回放时间戳
	 * @return void
	 */
	public void setPlaybackTime(long time) {
		currentDate.setTime(time);
		timeBar.setCurrentTime(currentDate);
		activity.getTopBarController().setTime(currentDate);
	}
	

	
}
