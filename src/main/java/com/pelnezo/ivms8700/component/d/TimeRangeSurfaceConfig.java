/*
 * Surface configuration bounded by a start and an end instant, built with record parameters and an
 * indexed dimension.
 */
package com.pelnezo.ivms8700.component.d;

import android.view.SurfaceHolder;

import com.pelnezo.ivms8700.component.d.a.IndexedDimension;
import com.pelnezo.ivms8700.component.d.a.RecordParams;

import java.util.Calendar;

public class TimeRangeSurfaceConfig extends SurfaceConfig {
  private final Calendar startTime = Calendar.getInstance();
  private final Calendar endTime = Calendar.getInstance();

  public TimeRangeSurfaceConfig(SurfaceHolder holder, RecordParams rec, IndexedDimension dim,
      Calendar startTime, Calendar endTime) {
    super(holder, rec, dim);
    // Only the millisecond instant is copied, so later changes to the caller's Calendars do not
    // reach this object, and the time zone is the default rather than the argument's.
    this.startTime.setTimeInMillis(startTime.getTimeInMillis());
    this.endTime.setTimeInMillis(endTime.getTimeInMillis());
  }

  public Calendar getStartTime() {
    // Returns a fresh copy on each call, so callers cannot alter the stored range.
    final Calendar startTime = Calendar.getInstance();
    startTime.setTimeInMillis(this.startTime.getTimeInMillis());
    return startTime;
  }

  public Calendar getEndTime() {
    final Calendar endTime = Calendar.getInstance();
    endTime.setTimeInMillis(this.endTime.getTimeInMillis());
    return endTime;
  }
}
