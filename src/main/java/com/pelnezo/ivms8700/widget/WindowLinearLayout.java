/*
 * A LinearLayout that draws a rectangular frame whose colour shows its state: the replaced flag
 * takes priority over selected, and with neither set the stroke is transparent. Each setter stores
 * its flag and calls invalidate so that onDraw repaints the frame.
 */
package com.pelnezo.ivms8700.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.pelnezo.ivms8700.R;

public class WindowLinearLayout extends LinearLayout {
    private boolean selected = false;
    private int width, height;
    private Paint paint;
    private boolean replaced = false;
    private  ViewSelectedListener listener;
    public WindowLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint();
    }
    public WindowLinearLayout(Context context) {
        this(context, null);
    }
    public void setViewSelected(boolean selected) {
        this.selected = selected;
        // The listener is told on every call, even when the value has not changed.
        if (listener != null){
            listener.onViewSelected(selected);
        }
        invalidate();
    }

    public boolean isViewSelected() {
        return selected;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        width = getMeasuredWidth();
        height = getMeasuredHeight();
        // Skips drawing before the view has been measured.
        if (width > 0 && height > 0){
            paint.reset();
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1 * 2);
            // Replaced is checked first, so a swapped window shows that colour even while
            // selected.
            if (replaced) {
                paint.setColor(getResources().getColor(R.color.window_frame_swaped_color));
            } else if (selected) {
                paint.setColor(getResources().getColor(R.color.window_frame_selected_color));
            } else {
                paint.setColor(Color.TRANSPARENT);
            }
            paint.setAntiAlias(true);

            // The 2-pixel stroke is centred on the edge, so half of it falls outside the view; the
            // inset rectangle below thickens the visible frame.
            canvas.drawRoundRect(new RectF(0, 0, width, height), 0, 0, paint);

            canvas.drawRoundRect(new RectF(1 * 2, 1 * 2, width - 1 * 2, height - 1 * 2), 0, 0, paint);

        }
    }
    public interface ViewSelectedListener{
        void onViewSelected(boolean selected);
    }
    public void setOnViewSelectedListener(ViewSelectedListener listener){
        this.listener = listener;
    }
    public void setViewReplaced(boolean replaced) {
        this.replaced = replaced;
        invalidate();
    }
}
