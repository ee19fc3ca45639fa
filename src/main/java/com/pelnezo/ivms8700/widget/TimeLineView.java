/*
 * Draws a one-day timeline: the date ends just left of a vertical cursor and a time text starts
 * just right of it, with hour labels and ticks from 00:00 to 24:00 below, a thin white rule, and a
 * row of colored bars for recorded segments. Horizontal positions are derived from pixelsPerHour
 * and leftMargin, which is set to half the screen width so hour 0 starts at the middle of the
 * screen. onDraw runs the steps in order, each passing its bottom edge down: date baseline to the
 * labels, rule bottom to the bars, and the cursor last so it sits on top. Callers move the cursor
 * and its text with setCursor, pick the day with setDay, and fill the bars through addSegment and
 * clearSegments.
 */
package com.pelnezo.ivms8700.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.pelnezo.ivms8700.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Present video segment with range of specific date, with span in an hour as {@link #pixelsPerHour}
 */
public class TimeLineView extends View {
    private final int hourCount = 24;
    private final int padding = 15;
    private final int rulerHeight = 34;
    private final int labelSpacing = 26;
    private final int defaultHourWidth = 120;

    private String timeText = "00:00:00";
    private String dateText = "2015-2-5";
    private int leftMargin = 360;
    private int topMargin;
    private int bottomMargin;
    private int defaultLeftMargin;
    private int defaultTopMargin;
    private int defaultBottomMargin;

    private int topPadding;
    /**
     * Horizontal shift of the cursor and its texts, given by setCursor; the labels and bars ignore
     * it.
     */
    private int offsetX;
    /**
     * Width of one hour on the ruler; a full day spans 24 times this.
     */
    private int pixelsPerHour = 120;
    private int height;
    private int width;
    private int screenWidth;
    private int barHeight = 15;
    private int cursorColor = 0xffffff00;
    private int cursorWidth = 3;
    private int textColor = 0xffffffff;
    private int textSize = 34;
    private int textStyle = 1;
    private int tickColor = 0xffff0000;
    private int tickHeight = 4;
    private int tickWidth = 2;
    private int tickMargin = 2;
    private int labelColor = Color.rgb(204, 204, 204);
    private int labelTextStyle;
    private int labelTextSize = 28;
    private int labelPaddingStart;
    private int labelPaddingEnd;
    private int labelTopPadding;
    private Calendar day;
    /**
     * Written on each draw of a segment but not read in the code shown.
     */
    private long dayEndMillis;
    private ArrayList<TimeSegment> entries;

    // Maps a recording type to the color of its bar.
    private int getColorForType(int fileType) {
        int color = Color.rgb(153, 127, 0);
        switch (fileType) {
            case 3:
                color =  Color.rgb(127, 0, 0);
                break;
            case 1:
                color = Color.rgb(0, 128, 42);
                break;
            case 0:
                color = Color.rgb(0, 89, 178);
                break;
        }
        return color;
    }

    public TimeLineView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        // Any failure while reading attributes is printed and the field defaults above stay in
        // force.
        try {
            TypedArray a = context.obtainStyledAttributes(attributeSet,
                    R.styleable.TimeLineView);
            if (a != null) {
                CharSequence dateValue = a.getText(
                        R.styleable.TimeLineView_custom_date_text);
                dateText = dateValue != null ? dateValue.toString() : null;
                if (dateText == null)
                    dateText = "2015-2-2";

                // A missing value falls back to the default time text.
                timeText = a.getNonResourceString(
                        R.styleable.TimeLineView_custom_time_text);
                if (timeText == null)
                    timeText = "00:00:00";

                topPadding = a.getDimensionPixelSize(
                        R.styleable.TimeLineView_custom_text_top_padding, 0);
                textSize = a.getDimensionPixelSize(
                        R.styleable.TimeLineView_custom_text_size, 34);

                textColor = a.getColor(
                        R.styleable.TimeLineView_custom_text_color, 0xffffffff);

                textStyle = a.getInt(
                        R.styleable.TimeLineView_custom_text_style, 0);

                defaultLeftMargin = a.getDimensionPixelSize(
                        R.styleable.TimeLineView_custom_date_margin_left, 1);
                leftMargin = defaultLeftMargin;

                defaultTopMargin = a.getDimensionPixelSize(
                        R.styleable.TimeLineView_custom_date_margin_top, 1);
                topMargin = defaultTopMargin;

                defaultBottomMargin = a.getDimensionPixelSize(
                        R.styleable.TimeLineView_custom_date_margin_bottom, 1);
                bottomMargin = defaultBottomMargin;

                //cursor
                cursorColor = a.getColor(R.styleable.TimeLineView_custom_cursor_color, 0xffffff00);

                cursorWidth = a.getDimensionPixelSize(
                        R.styleable.TimeLineView_custom_cursor_width, 1);

                //scroll bar
                pixelsPerHour = a.getDimensionPixelSize(
                        R.styleable.TimeLineView_custom_ruler_width, 120);

                labelTextSize = a.getDimensionPixelSize(
                        R.styleable.TimeLineView_custom_label_size, 26);

                labelColor = a.getColor(R.styleable.TimeLineView_custom_label_color, 0xffffffff);

                labelTextStyle = a.getInt(
                        R.styleable.TimeLineView_custom_label_style, 0);

                labelPaddingStart = a.getDimensionPixelSize(
                        R.styleable.TimeLineView_custom_label_padding_start, 0);

                labelPaddingEnd = a.getDimensionPixelSize(
                        R.styleable.TimeLineView_custom_label_padding_end, 0);

                labelTopPadding = a.getDimensionPixelSize(
                        R.styleable.TimeLineView_custom_label_padding_top, 0);

                tickMargin = a.getDimensionPixelSize(
                        R.styleable.TimeLineView_custom_tick_margin, 0);

                tickHeight = a.getDimensionPixelSize(
                        R.styleable.TimeLineView_custom_tick_height, 1);

                tickWidth = a.getDimensionPixelSize(
                        R.styleable.TimeLineView_custom_tick_width, 1);

                tickColor = a.getColor(
                        R.styleable.TimeLineView_custom_tick_color, 0xffff0000);

                barHeight = a.getDimensionPixelSize(
                        R.styleable.TimeLineView_custom_bar_height, 1);

                a.recycle();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        // The design preview skips display setup, so the segment list stays null there;
        // drawEntries checks for that.
        if (!isInEditMode())
            initDisplay(context);

    }

    /**
     * Without attributes the defaults above apply, apart from a red text color.
     */
    public TimeLineView(Context context) {
        super(context);
        textColor = Color.RED;
        initDisplay(context);
    }

    /**
     * Does not read the attributes given to it.
     */
    public TimeLineView(Context context, AttributeSet attributeSet, int style) {
        super(context, attributeSet, style);
        initDisplay(context);
    }

    /**
     * Requires the context to be an Activity for the cast. Runs after attributes are read, so it
     * replaces the left, top and bottom margins from them with half the screen width and zeros.
     */
    private void initDisplay(Context context) {
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay()
                .getMetrics(dm);
        screenWidth = dm.widthPixels;

        setMargins(screenWidth / 2, 0, 0, 0);
        entries = new ArrayList<TimeSegment>();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Measured size is cached for the drawing steps; drawEntries and drawCursor use these
        // values.
        height = getMeasuredHeight();
        width = getMeasuredWidth();

        drawTimeText(canvas);
        int date_bottom = drawDate(canvas);
        int ruler_bottom = drawHourLabels(canvas, date_bottom);
        drawEntries(canvas, ruler_bottom);
        drawCursor(canvas);
    }

    protected int drawDate(Canvas canvas) {
        height = getMeasuredHeight();
        Paint textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setColor(textColor);
        textPaint.setTypeface(Typeface.defaultFromStyle(textStyle));
        textPaint.setTextSize(textSize);
        Rect textBounds = new Rect();
        textPaint.getTextBounds(dateText, 0, dateText.length(), textBounds);
        // Right-aligns the date so it ends padding pixels left of the cursor line.
        int x = offsetX + leftMargin - textBounds.width() - padding;
        int y = topMargin + textBounds.height() + topPadding;
        canvas.drawText(dateText, x, y, textPaint);
        // The baseline is returned so the hour labels start below it.
        return y;
    }

    protected int drawHourLabels(Canvas canvas, int ruler_top) {

        Paint textPaint = new Paint();
        textPaint.setAntiAlias(true);
        int y = 0;
        // Inclusive bound draws 25 labels, 00:00 through 24:00, so the last tick closes the day.
        for (int i = 0; i <= hourCount; i++) {
            String label = String.format(Locale.ENGLISH, "%02d:%02d", i, 0);

            textPaint.setColor(labelColor);
            textPaint.setTextSize(labelTextSize);
            textPaint.setTypeface(Typeface.defaultFromStyle(labelTextStyle));
            Rect bounds = new Rect();
            textPaint.getTextBounds(label, 0, label.length(), bounds);
            // Centres each label on its tick: with 120 pixels per hour and leftMargin 540, hour
            // 2's tick is at x 780 and a 60-pixel label starts at 750.
            float x = (float) (i * pixelsPerHour + leftMargin) - (float) (bounds.width() / 2.0);
            y = ruler_top + bounds.height() + labelTopPadding;
            canvas.drawText(label, x, y, textPaint);

            textPaint.setColor(tickColor);
            canvas.drawRect(i * pixelsPerHour + leftMargin, y + tickMargin, i * pixelsPerHour+tickWidth+ leftMargin, y + tickMargin + tickHeight, textPaint);
        }

        // Only the y of the last label is used; every label shares the same format, so their
        // heights hardly differ.
        int bar_top = (int) (y + tickMargin + tickHeight);
        textPaint.setColor(Color.argb(255, 255, 255, 255));
        // A 2-pixel white rule across the whole width, 2 pixels below the ticks; the returned
        // value is its bottom edge.
        canvas.drawRect(0, bar_top + 2, width, bar_top + 4, textPaint);
        bar_top += 4;
        return bar_top;
    }

    protected void drawCursor(Canvas canvas) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(cursorColor);
        // Spans from topMargin to bottomMargin above the foot of the view; with the margins from
        // initDisplay that is the full height.
        canvas.drawRect(offsetX + leftMargin, topMargin, offsetX + leftMargin + cursorWidth, height
                - bottomMargin, paint);
    }

    protected void drawTimeText(Canvas canvas) {
        height = getMeasuredHeight();
        width = getMeasuredWidth();

        Paint textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setColor(textColor);
        textPaint.setTextSize(textSize);
        textPaint.setTypeface(Typeface.defaultFromStyle(textStyle));
        Rect textBounds = new Rect();
        textPaint
                .getTextBounds(timeText, 0, timeText.length(), textBounds);
        // The time starts padding pixels right of the cursor, on the same baseline rule as the
        // date.
        canvas.drawText(timeText, offsetX + padding + leftMargin, topMargin
                + textBounds.height() + topPadding, textPaint);
    }

    protected void drawEntries(Canvas canvas, int ruler_bottom) {
        if (entries != null && entries.size() > 0) {
            // Centres the bars in the space below the rule: height 200, rule bottom 100 and
            // barHeight 20 give y 40, so bars run from 140 to 160.
            int y = (int) ((height - ruler_bottom - barHeight) / 2.0);
            int top = ruler_bottom + y;
            int bottom = top + barHeight;
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            float startX;
            float stopX;
            Calendar startTime = Calendar.getInstance();
            Calendar stopTime = Calendar.getInstance();
            for (int i = 0; i < entries.size(); i++) {
                TimeSegment entry = entries.get(i);
                paint.setColor(TimeLineView.this.getColorForType(entry.getColorType()));
                // Segments with a missing time or an end before the start are not drawn.
                if (entry.getDuration() < 0) {
                    continue;
                }
                stopTime = entry.getEnd();
                startTime = entry.getStart();
                // setDay must have been called before any segment is drawn, since the day range
                // comes from it; a clone keeps the stored day unchanged.
                Date start = (Date) (day.getTime()).clone();
                start.setHours(0);
                start.setMinutes(0);
                start.setSeconds(0);
                Calendar rangeStart = Calendar.getInstance();
                rangeStart.setTime(start);
                Date end = (Date) (day.getTime()).clone();
                end.setHours(23);
                end.setMinutes(59);
                end.setSeconds(59);
                Calendar rangeEnd = Calendar.getInstance();
                rangeEnd.setTime(end);
                dayEndMillis = rangeEnd.getTimeInMillis();
                // Clips the segment to the shown day so parts before midnight or after 23:59:59 do
                // not extend the bar.
                startTime = startTime.before(rangeStart) ? rangeStart
                        : startTime;
                stopTime = stopTime.after(rangeEnd) ? rangeEnd : stopTime;
                // Converts to whole seconds, then divides by seconds per pixel: at 120 pixels per
                // hour one pixel is 30 seconds, so a start at 01:30:00 gives 5400 / 30 = 180.
                float startOffset = (float) (((int) ((startTime
                        .getTimeInMillis() - rangeStart
                        .getTimeInMillis()) / 1000.0)) / (3600.0 / pixelsPerHour));
                startX = 0f + ((leftMargin + startOffset));
                float endOffset = (float) (((int) ((stopTime.getTimeInMillis() - startTime
                        .getTimeInMillis()) / 1000.0)) / (3600.0 / pixelsPerHour));
                // The added pixel keeps even a zero-length segment visible; 01:30 to 02:00 gives
                // 1800 / 30 = 60, so the bar is 61 pixels wide.
                stopX = 1f + (startX + endOffset);
                canvas.drawRect(startX, top, stopX, bottom, paint);
            }
        }
    }

    public class TimeSegment {
        private Calendar start;
        private Calendar end;
        private int type;

        /**
         * Returns -1 when either end is missing or the end lies before the start; drawEntries
         * skips those segments.
         */
        public long getDuration() {
            if (start == null || end == null || end.compareTo(start) == -1)
                return -1;
            return end.getTimeInMillis()
                    - start.getTimeInMillis();
        }

        public Calendar getStart() {
            return start;
        }

        public Calendar getEnd() {
            return end;
        }

        public int getColorType() {
            return type;
        }

    }

    /**
     * The shown day and its date text. The segments are drawn within this day.
     */
    public void setDay(Calendar day) {
        this.day = day;
        // Formats the day as year-month-day for the date text.
        dateText = String.format(Locale.US, "%tF", day);
        invalidate();
    }

    /**
     * Moves the cursor with the scroll position and shows the time under it.
     */
    public void setCursor(int offsetX, String timeText) {
        // Only the cursor and its texts follow this offset; the ruler and bars stay put.
        this.offsetX = offsetX;
        this.timeText = timeText;
        invalidate();
    }

    /**
     * The color of the cursor's date and time.
     */
    public void setTextColor(int textColor) {
        this.textColor = textColor;
        invalidate();
    }

    public void clearSegments() {
        // Needs the list made by initDisplay, so it cannot run in the design preview.
        entries.clear();
        invalidate();
    }

    /**
     * The calendars are stored as given, not copied, so later changes to them show on the next
     * draw; no range check is made here.
     */
    public void addSegment(Calendar start, Calendar end, int type) {
        TimeSegment segment = new TimeSegment();
        segment.start = start;
        segment.end = end;
        segment.type = type;
        entries.add(segment);
        invalidate();
    }

    public int getPixelsPerHour() {
        return pixelsPerHour;
    }

    /**
     * The right margin is not stored; nothing here redraws, so the change shows on the next
     * invalidate.
     */
    public void setMargins(int left, int top, int right, int bottom) {
        leftMargin = left;
        topMargin = top;
        bottomMargin = bottom;
    }

}
