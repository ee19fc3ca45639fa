/*
 * Spaces and draws a divider drawable after every item of a RecyclerView except the last, either
 * to the right of items in a horizontal list or below them in a vertical one. getItemOffsets
 * reserves the drawable's intrinsic width or height as the gap, and onDraw paints the drawable
 * into that gap, centred across the item. Both methods must use the same last-item test and
 * orientation so that each drawing lands in a reserved gap.
 */
package com.pelnezo.ivms8700.alarm.navigator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws a drawable (e.g. an arrow) between the items of a breadcrumb list.
 */
public class NavDividerDecoration extends RecyclerView.ItemDecoration {

    private final Drawable divider;
    private final int orientation;

    /**
     * @param orientation LinearLayoutManager.HORIZONTAL or VERTICAL
     */
    public NavDividerDecoration(Context context, int drawableRes, int orientation) {
        divider = context.getResources().getDrawable(drawableRes);
        this.orientation = orientation;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // The last adapter item gets no gap here and, in onDraw, no divider.
        if (parent.getChildAdapterPosition(view) == state.getItemCount() - 1) {
            outRect.set(0, 0, 0, 0);
        } else if (orientation == LinearLayoutManager.HORIZONTAL) {
            outRect.set(0, 0, divider.getIntrinsicWidth(), 0);
        } else {
            outRect.set(0, 0, 0, divider.getIntrinsicHeight());
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int w = divider.getIntrinsicWidth();
        int h = divider.getIntrinsicHeight();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (parent.getChildAdapterPosition(child) == state.getItemCount() - 1) {
                continue;
            }
            if (orientation == LinearLayoutManager.HORIZONTAL) {
                int left = child.getRight();
                // Centres the drawable vertically on the child: top 10, bottom 50 and h 20 give
                // top (10 + 50 - 20) / 2 = 20, so the bounds run from 20 to 40.
                int top = (child.getTop() + child.getBottom() - h) / 2;
                divider.setBounds(left, top, left + w, top + h);
            } else {
                int left = (child.getLeft() + child.getRight() - w) / 2;
                int top = child.getBottom();
                divider.setBounds(left, top, left + w, top + h);
            }
            divider.draw(c);
        }
    }
}
