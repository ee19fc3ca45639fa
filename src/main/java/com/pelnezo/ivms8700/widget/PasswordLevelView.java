/*
 * Draws a password strength bar with one segment per PasswordLevel constant. onMeasure lays the
 * segments out in a row with 10-pixel gaps, and onDraw paints each segment in its level's color or
 * the default color. setCurrentLevel stores the level and triggers a redraw. The segment
 * rectangles are created once in the constructor and updated in place on every measure pass.
 */
package com.pelnezo.ivms8700.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.pelnezo.ivms8700.R;
import com.pelnezo.ivms8700.config.ApiConfig;

import java.util.ArrayList;

/**
 * 密码强度指示器
 */
public class PasswordLevelView extends View {

    // 密码强度枚举
    public enum PasswordLevel {
        // 危险
        DANGEROUS(-1, ApiConfig.PasswordLevel.passwordLevelDangerous, R.color.pswd_level_dangerous),
        // 弱
        LOW(0, ApiConfig.PasswordLevel.passwordLevelLow, R.color.pswd_level_low),
        // 中
        MID(1, ApiConfig.PasswordLevel.passwordLevelMid, R.color.pswd_level_mid),
        // 强
        HIGH(2, ApiConfig.PasswordLevel.passwordLevelHigh, R.color.pswd_level_high);

        // 强度值
        public int value;
        // 标签
        public String label;
        // 颜色
        public int colorRes;

        /**
         * The value field orders the levels. Segment i is filled when the current value is at
         * least levels[i].value, so the values must rise in declaration order for the bar to fill
         * from left to right.
         */
        PasswordLevel(int value, String label, int colorRes) {
            this.value = value;
            this.label = label;
            this.colorRes = colorRes;
        }
    }

    private static final int LEVEL_COUNT = PasswordLevel.values().length;

    private Paint paint;
    // 当前密码强度等级
    private PasswordLevel currentLevel = null;
    // 每段矩形信息
    private ArrayList<Rect> segmentRects;
    // 一段的宽度,高度
    private int cellWidth, cellHeight;

    public PasswordLevelView(Context context) {
        this(context, null);
    }

    public PasswordLevelView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public PasswordLevelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint = new Paint();
        segmentRects = new ArrayList<>();
        // The rectangles are allocated up front so onDraw never meets an empty list; onMeasure
        // only resets their coordinates.
        for(int i = 0; i < LEVEL_COUNT; i++) {
            segmentRects.add(new Rect(0, 0, 0, 0));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        PasswordLevel[] levels = PasswordLevel.values();
        // Example: with MID (value 1), the DANGEROUS, LOW and MID segments take their own colors
        // and HIGH stays default. With no level set, every segment stays default.
        for(int i = 0; i < LEVEL_COUNT; i++) {
            // 色块颜色
            int segmentColorRes = (currentLevel != null && currentLevel.value >= levels[i].value) ? levels[i].colorRes : R.color.pswd_level_default;
            paint.setColor(getResources().getColor(segmentColorRes));
            // 填充矩形
            canvas.drawRect(segmentRects.get(i), paint);
            // 恢复数值
            paint.reset();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // 获取高度,预计强度条高度占满容器
        int heightSize = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
        // 间隔为10
        cellWidth = (getMeasuredWidth() - getPaddingLeft() - getPaddingRight() - 10 * (LEVEL_COUNT - 1)) / LEVEL_COUNT;
        cellHeight = heightSize;
        // 计算各个监测段坐标
        int tempL = getPaddingLeft(), tempT = getPaddingTop(), tempR, tempB = tempT + cellHeight;
        // Example: a measured width of 340 with no padding gives cellWidth (340-30)/4 = 77, so the
        // segments span 0-77, 87-164, 174-251 and 261-338.
        for(int i = 0; i < LEVEL_COUNT; i++) {
            tempR = tempL + cellWidth;
            segmentRects.get(i).set(tempL, tempT, tempR, tempB);
            tempL += cellWidth + 10;
        }
    }

    /**
     * 更新密码级别
     * @param level 密码强度级别
     */
    public void setCurrentLevel(PasswordLevel level) {
        // A null level is ignored, so once a level is set the bar cannot return to the unset
        // state.
        if(level != null) {
            currentLevel = level;
            // 重绘
            invalidate();
        }
    }

    /**
     * 获取当前密码级别值
     * @return 当前密码级别值
     */
    public int getCurrentLevel() {
        // Both "unset" and DANGEROUS report -1, so callers cannot tell them apart from this value.
        return (currentLevel == null) ? -1 : currentLevel.value;
    }

    /**
     * 获取当前密码强度字符串
     * @return 强度字符串
     */
    public String getCurrentLevelStr() {
        // With no level set, this reports the dangerous label.
        return (currentLevel == null) ? ApiConfig.PasswordLevel.passwordLevelDangerous : currentLevel.label;
    }
}
