package com.pelnezo.ivms8700.live.bean;

import com.pelnezo.ivms8700.playback.bean.RecordSegment;

import java.util.Calendar;
import java.util.LinkedList;

/**
 * State of the channel played in a window: stream type, audio and record flags, and for playback
 * the searched record segments, the played range and the current position (millis).
 */
public class BaseChannel {
	private int streamType;
	private boolean audioOpen;
	private boolean recording;
	private boolean playing;
	private long currentPlaybackTime;
	private long playbackStartTime;
	private long playbackEndTime;
	private final LinkedList<RecordSegment> remoteFileList = new LinkedList<RecordSegment>();

	public int getStreamType() {
		return streamType;
	}

	public void setStreamType(int streamType) {
		this.streamType = streamType;
	}

	public boolean isAudioOpen() {
		return audioOpen;
	}

	public void setIsAudioOpen(boolean audioOpen) {
		this.audioOpen = audioOpen;
	}

	public boolean isRecording() {
		return recording;
	}

	public void setRecording(boolean recording) {
		this.recording = recording;
	}

	public void setPlaying(boolean playing) {
		this.playing = playing;
	}

	public long getCurrentPlaybackTime() {
		return currentPlaybackTime;
	}

	public void setCurrentPlaybackTime(long currentPlaybackTime) {
		this.currentPlaybackTime = currentPlaybackTime;
	}

	public long getPlaybackStartTime() {
		return playbackStartTime;
	}

	public void setPlaybackStartTime(Calendar startTime) {
		this.playbackStartTime = startTime.getTimeInMillis();
	}

	public long getPlaybackEndTime() {
		return playbackEndTime;
	}

	public void setPlaybackEndTime(Calendar endTime) {
		this.playbackEndTime = endTime.getTimeInMillis();
	}

	public synchronized void addRemoteFileList(LinkedList<RecordSegment> segments) {
		if (segments != null) {
			remoteFileList.addAll(segments);
		}
	}

	public synchronized void clearRemoteFileList() {
		remoteFileList.clear();
	}

	/**
	 * A copy, so callers may walk it while the list is refilled.
	 */
	public synchronized LinkedList<RecordSegment> getRemoteFileListWithClone() {
		return new LinkedList<RecordSegment>(remoteFileList);
	}
}
