package com.pelnezo.ivms8700.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;

import com.pelnezo.ivms8700.playback.bean.RecordSegment;
import com.pelnezo.ivms8700.util.DateTimeUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * A day's time line with its record segments, scrolled under a fixed cursor in the middle. While
 * the user drags it the time under the cursor is reported; when it comes to rest that time is the
 * one picked.
 */
public class TimeBar extends FrameLayout implements TimeBarHorizontalScrollView.ScrollListener {

	public interface Listener {
		void onDateSelected(Calendar date);

		void onTimeChanged(long currentPosition);
	}

	private final TimeBarHorizontalScrollView scrollView;
	private final TimeLineView timeLine;
	private Listener listener;
	private final Calendar dayStart = Calendar.getInstance();
	private long currentTime;
	private boolean touchDown;
	private boolean dragged;
	private int measuredWidth = -1;

	public TimeBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		scrollView = new TimeBarHorizontalScrollView(context);
		scrollView.setHorizontalScrollBarEnabled(false);
		scrollView.setTimeScrollBarScrollListener(this);
		timeLine = new TimeLineView(context, null, 0);
		scrollView.addView(timeLine, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		scrollView.setFillViewport(true);
		addView(scrollView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		setDate(new Date());
	}

	public void setTimeBarCallback(Listener listener) {
		this.listener = listener;
	}

	/**
	 * True from a touch until the bar comes to rest.
	 */
	public boolean getTouchDownFlag() {
		return touchDown;
	}

	/**
	 * After a turn of the screen the cursor is put back in the middle of the new width, its date
	 * and time written black on the white portrait bar and white on the dark landscape one.
	 */
	public void setLandscape(boolean landscape) {
		timeLine.setTextColor(landscape ? Color.WHITE : Color.BLACK);
		requestLayout();
	}

	public void setSegments(List<RecordSegment> segments) {
		timeLine.clearSegments();
		appendSegments(segments);
	}

	public void appendSegments(List<RecordSegment> segments) {
		if (segments == null) {
			return;
		}
		for (RecordSegment segment : segments) {
			timeLine.addSegment(toCalendar(segment.getBeginTime()), toCalendar(segment.getEndTime()),
					segment.getRecordType());
		}
	}

	/**
	 * Shows the day of the date with the cursor at its time.
	 */
	public void setDate(Date date) {
		dayStart.setTime(date);
		dayStart.set(Calendar.HOUR_OF_DAY, 0);
		dayStart.set(Calendar.MINUTE, 0);
		dayStart.set(Calendar.SECOND, 0);
		dayStart.set(Calendar.MILLISECOND, 0);
		timeLine.setDay((Calendar) dayStart.clone());
		moveTo(date.getTime());
	}

	/**
	 * Puts the cursor at the time, turning to its day if needed; ignored while the user holds the
	 * bar.
	 */
	public void setCurrentTime(Date date) {
		long offset = date.getTime() - dayStart.getTimeInMillis();
		if (offset < 0 || offset >= 24 * 3600000L) {
			setDate(date);
		} else if (!touchDown) {
			moveTo(date.getTime());
		}
	}

	private void moveTo(long time) {
		currentTime = time;
		scrollView.scrollTo(xOf(time), 0);
		showTime(scrollView.getScrollX(), time);
	}

	private int xOf(long time) {
		return (int) ((time - dayStart.getTimeInMillis()) * timeLine.getPixelsPerHour() / 3600000L);
	}

	private long timeOf(int x) {
		return dayStart.getTimeInMillis() + x * 3600000L / timeLine.getPixelsPerHour();
	}

	private void showTime(int x, long time) {
		timeLine.setCursor(x, String.format(Locale.US, "%tT", time));
	}

	private static Calendar toCalendar(String time) {
		long millis = DateTimeUtils.parseIso8601Millis(time);
		if (millis == 0) {
			millis = DateTimeUtils.parseCompactMillis(time);
		}
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(millis);
		return calendar;
	}

	/**
	 * Hour 0 and hour 24 can both reach the cursor in the middle of the bar.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		if (width != measuredWidth) {
			measuredWidth = width;
			timeLine.setMargins(width / 2, 0, 0, 0);
			timeLine.setMinimumWidth(24 * timeLine.getPixelsPerHour() + width);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (!touchDown) {
			scrollView.scrollTo(xOf(currentTime), 0);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			touchDown = true;
			dragged = false;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (!dragged) {
				touchDown = false;
			}
			break;
		}
		return false;
	}

	@Override
	public void onScrolled(int scrollX, int scrollY, int oldScrollX, int oldScrollY, HorizontalScrollView view) {
		showTime(scrollX, timeOf(scrollX));
		if (dragged) {
			currentTime = timeOf(scrollX);
			if (listener != null) {
				listener.onTimeChanged(currentTime);
			}
		}
	}

	@Override
	public void onDragging(HorizontalScrollView view) {
		dragged = true;
	}

	@Override
	public void onScrollStopped(HorizontalScrollView view) {
		if (touchDown && dragged) {
			touchDown = false;
			dragged = false;
			currentTime = timeOf(view.getScrollX());
			if (listener != null) {
				Calendar date = Calendar.getInstance();
				date.setTimeInMillis(currentTime);
				listener.onDateSelected(date);
			}
		}
	}
}
