/*
 * Lays out play windows into square grids that can span several screens, tracks which window is
 * selected, and lets a drag either swap two windows or drop the selected one on a delete area.
 * layoutWindows turns each container's window serial into a screen, row and column, then sizes its
 * child views. Selection lives in each window layout's selected flag. A drag runs as
 * updateScreenLocation, then startDrag as the touch moves, then finishDrag, which swaps the two
 * windows' grid cells, list positions and serials. The windows list, gridSize and the drag fields
 * are shared by all these steps.
 */
package com.pelnezo.ivms8700.live;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnezo.ivms8700.R;
import com.pelnezo.ivms8700.application.MyApplication;
import com.pelnezo.ivms8700.live.bean.BaseDevice;
import com.pelnezo.ivms8700.widget.CustomSurfaceView;
import com.pelnezo.ivms8700.widget.PlayItemContainer;
import com.pelnezo.ivms8700.widget.PlayWindow;
import com.pelnezo.ivms8700.widget.WindowGroup;

import java.util.ArrayList;
import java.util.List;

public abstract class LivePlayManager {

    /**
     * Supplies grid cell rectangles by screen, column and row; layoutWindows and swapWindows both
     * read it, so it must be set before either runs.
     */
    protected WindowGroup windowGroup;

    /**
     * swapWindows reorders this list and sets each moved window's serial to its new list index.
     */
    protected final ArrayList<PlayWindow> windows = new ArrayList<PlayWindow>();

    /**
     * 每屏窗口的行数和列数,默认 2x2
     */
    protected int gridSize = 2;
    /**
     * Read only when updateDevices is true; a null list means no device gets its window index
     * rewritten.
     */
    protected List<BaseDevice> devices;

    // 拖动相关成员变量
    private PlayItemContainer dropTarget;
    /**
     * Set by startDrag and read by finishDrag; dropTarget is cleared while the drag is over the
     * delete area, so no swap happens.
     */
    private PlayItemContainer dragSource;
    /**
     * Chosen in the constructor; when false, swaps leave each device's window index unchanged.
     */
    private boolean updateDevices = true;
    /**
     * Screen position of the window group, x then y. It stays 0,0 until updateScreenLocation runs,
     * and startDrag compares against its y.
     */
    private int[] screenLocation = new int[2];
    protected ImageView deleteImage;
    /**
     * Set true only by startDrag, for a selected, active source dragged in portrait above the
     * threshold; each such call resets it to false first.
     */
    protected boolean inDeleteArea;

    public LivePlayManager(boolean updateDevices) {
        this.updateDevices = updateDevices;
    }

    /**
     * 布局窗口,返回屏数
     */
    public int layoutWindows(WindowGroup windowGroup,
            ArrayList<PlayWindow> windows) {

        // Returns the number of screens needed for the visible windows, rounded up: with gridSize
        // 2 each screen holds 4, so 5 visible windows give 5/4 = 1, plus 1 for the remainder, for
        // 2 screens.
        int screenCount = 0;// 计算当前窗口有几块屏

        ArrayList<PlayWindow> showList = new ArrayList<PlayWindow>();
        // A serial below 0 marks a window with no slot: it is hidden, its surface made invisible
        // and its text cleared. Other windows become visible and join showList, and among those
        // only a window that is not active and still IDLE gets its surface hidden.
        for (PlayWindow realPlayWindow : windows) {
            if (realPlayWindow.getContainer().getWindowSerial() > -1) {
                realPlayWindow.getContainer().setVisibility(View.VISIBLE);
                showList.add(realPlayWindow);
                if (!realPlayWindow.getContainer().isActive()
                        && realPlayWindow.getState() == PlayWindow.State.IDLE) {
                    realPlayWindow.getContainer().getSurfaceView()
                            .setVisibility(View.INVISIBLE);
                }
            } else {
                realPlayWindow.getContainer().setVisibility(View.GONE);
                realPlayWindow.getContainer().getSurfaceView()
                        .setVisibility(View.INVISIBLE);
                realPlayWindow.getContainer().getWindowInfoText().setText("");
            }
        }

        // Guards the divisions below against a zero grid.
        if (gridSize == 0) {
            gridSize = 1;
        }

        screenCount = showList.size() / (gridSize * gridSize);
        if (showList.size() % (gridSize * gridSize) != 0) {
            screenCount++;
        }

        boolean isLandMode = MyApplication.getInstance().getAppHelper().isLandscape();// 获取是否是横屏

        int screenWidth = MyApplication.getInstance().getAppHelper().getWidthPixels();
        // 内边距
        int mWindowPadding = MyApplication.getInstance().getAppHelper().getSurfaceContainerSpace();
        // 每个孩子之间的padding
        int mWindowVerticalSeparator = MyApplication.getInstance().getAppHelper().getWindowTextHeight();
        // Width is the floor of screenWidth / gridSize, raised by one only when the remainder is 2
        // or more: with gridSize 3, a width of 1081 leaves remainder 1 and gives 360, while 1082
        // leaves 2 and gives 361.
        int mWindowWidth = (screenWidth % gridSize);
        mWindowWidth = ((screenWidth - mWindowWidth) / gridSize);
        if ((screenWidth % gridSize + (this.gridSize - 1)) > this.gridSize) {
            mWindowWidth = mWindowWidth + 1;
        }

        int mWindowHeight;

        int viewWidth;
        int viewHeight;

        if (!isLandMode) {
            // In portrait the player area is 0.923 of the screen width, so 1080 pixels give 996.
            // Height rounds up whenever there is any remainder, so with gridSize 2 each row is
            // 498.
            int totalHeight = (int) (screenWidth * 0.923F);
            mWindowHeight = ((totalHeight) / gridSize);
            if ((totalHeight % gridSize + (this.gridSize - 1)) >= this.gridSize) {
                mWindowHeight = mWindowHeight + 1;
            }
            // The video area is the cell less padding on both sides; vertically it also loses the
            // text row height and 4 more pixels.
            viewWidth = mWindowWidth - mWindowPadding * 2;
            viewHeight = mWindowHeight - mWindowPadding * 2
                    - mWindowVerticalSeparator - 4;
        } else {
            // Landscape takes the total height from the app helper's player height instead of the
            // width, with the same rounding.
            int totalHeight = MyApplication.getInstance().getAppHelper().getPlayerHeight();
            mWindowHeight = ((totalHeight) / gridSize);
            if ((totalHeight % gridSize + (this.gridSize - 1)) >= this.gridSize) {
                mWindowHeight = mWindowHeight + 1;
            }
            viewWidth = mWindowWidth - mWindowPadding * 2;
            viewHeight = mWindowHeight - mWindowPadding * 2
                    - mWindowVerticalSeparator - 4;
        }

        // Cell size is pushed to both the window group and the app helper so either can be read
        // later.
        windowGroup.setLiveWindowWidth(mWindowWidth);
        windowGroup.setLiveWindowHeight(mWindowHeight);
        MyApplication.getInstance().getAppHelper().setLiveWindowWidth(mWindowWidth);
        MyApplication.getInstance().getAppHelper().setLiveWindowHeight(mWindowHeight);

        for (int i = 0; i < showList.size(); i++) {
            PlayItemContainer playItemContainer = showList.get(i)
                    .getContainer();
            // Serials fill each screen row by row: with gridSize 2, serial 5 gives screen 5/4 = 1,
            // row (5%4)/2 = 0, column 1. getCGRect takes the column before the row.
            int serial = playItemContainer.getWindowSerial();
            int screenIndex = serial / (this.gridSize * this.gridSize);
            int rowIndex = (serial % (this.gridSize * this.gridSize))
                    / this.gridSize;
            int columnIndex = (serial % (this.gridSize * this.gridSize))
                    % this.gridSize;

            playItemContainer.setScreenIndex(screenIndex);
            playItemContainer.setRowIndex(rowIndex);
            playItemContainer.setColumnIndex(columnIndex);

            playItemContainer.setCGRect(this.windowGroup.getCGRect(screenIndex, columnIndex, rowIndex));
        }

        // Resizes children only for group children whose container is in windows; findWindowSerial
        // returns -1 for the others, so they keep their sizes.
        for (int i = 0; i < windowGroup.getChildCount(); i++) {
            PlayItemContainer refreshView = (PlayItemContainer) windowGroup
                    .getChildAt(i);
            int serial = findWindowSerial(refreshView);

            if (serial >= 0) {
                refreshView.getWindowLayout().invalidate();
                FrameLayout mPlayWindowFrame = (FrameLayout) refreshView
                        .findViewById(R.id.window_playwindow_frame);
                LinearLayout.LayoutParams mPlayWindowFrameParams = (LinearLayout.LayoutParams) mPlayWindowFrame
                        .getLayoutParams();
                // The frame, the surface and the flash image all take the full video size; the
                // bottom text takes only its width.
                mPlayWindowFrameParams.width = viewWidth;
                mPlayWindowFrameParams.height = viewHeight;
                mPlayWindowFrame.setLayoutParams(mPlayWindowFrameParams);

                CustomSurfaceView surfaceView = (CustomSurfaceView) refreshView
                        .findViewById(R.id.window_surfaceview);
                LinearLayout.LayoutParams surfaceViewParams = (LinearLayout.LayoutParams) surfaceView
                        .getLayoutParams();
                surfaceViewParams.width = viewWidth;
                surfaceViewParams.height = viewHeight;
                surfaceView.setLayoutParams(surfaceViewParams);

                ImageView flashImageView = (ImageView) refreshView
                        .findViewById(R.id.window_flash_imageview);
                FrameLayout.LayoutParams imageViewParams = (FrameLayout.LayoutParams) flashImageView
                        .getLayoutParams();
                imageViewParams.width = viewWidth;
                imageViewParams.height = viewHeight;
                flashImageView.setLayoutParams(imageViewParams);

                TextView m_deviceInfo = (TextView) refreshView
                        .findViewById(R.id.window_bottom_textview);
                LinearLayout.LayoutParams m_deviceInfoParams = (LinearLayout.LayoutParams) m_deviceInfo
                        .getLayoutParams();
                m_deviceInfoParams.width = viewWidth;
                m_deviceInfo.setLayoutParams(m_deviceInfoParams);
            }
        }

        // The screen count is stored before requestLayout so the new layout uses it.
        windowGroup.setScreenCount(screenCount);
        windowGroup.requestLayout();

        return screenCount;

    }

    /**
     * An index outside 0..size-1 leaves every window unselected.
     */
    public void selectWindow(int index) {

        // 当前窗口都设置为选中,不是当前下标的窗口 设置为未选中
        for (int i = 0; i < windows.size(); i++) {
            PlayWindow playWindow = windows.get(i);
            if (index == i) {
                playWindow.getContainer().getWindowLayout()
                        .setViewSelected(true);
            } else {
                playWindow.getContainer().getWindowLayout()
                        .setViewSelected(false);
            }
        }
    }

    /**
     * Returns the first window whose layout is flagged selected, or null if none is.
     */
    public PlayWindow getSelectedWindow() {

        for (PlayWindow playWindow : windows) {
            if (playWindow.getContainer().getWindowLayout().isViewSelected()) {
                return playWindow;
            }
        }
        return null;
    }

    /**
     * Matches by container identity in windows, not by the serial stored in the view.
     */
    private int findWindowSerial(PlayItemContainer container) {
        for (PlayWindow playWindow : windows) {
            if (playWindow.getContainer() == container) {
                return playWindow.getContainer().getWindowSerial();
            }
        }
        return -1;
    }

    /**
     * Called as the drag moves. The source and target are always recorded, but the delete image
     * and highlights change only when the source is the selected window, and in that case
     * deleteImage must already be set.
     */
    protected void startDrag(PlayItemContainer source, PlayItemContainer target) {

        dragSource = source;
        dropTarget = target;

        PlayWindow selectedPlayWindow = getSelectedWindow();
        if (selectedPlayWindow != null && selectedPlayWindow.getContainer() == source) {
            // Landscape hides the delete image and, for an active source, returns at once, so no
            // delete area or highlight is used there.
            boolean isLandMode = MyApplication.getInstance().getAppHelper().isLandscape(); // 获取是否是横屏
            if (isLandMode) {
                deleteImage.setVisibility(View.GONE);
            } else {
                deleteImage.setVisibility(View.VISIBLE);
            }

            inDeleteArea = false;

            if (source.isActive()) {
                if (isLandMode) {
                    return;
                }
                int[] point = new int[2];
                source.getWindowLayout().getLocationOnScreen(point);
                // The delete area begins one sixth of the screen height above the window group's
                // top: with a height of 1920 pixels and the group at y 400, a window whose top is
                // above y 80 is in it.
                int baseLine = MyApplication.getInstance().getAppHelper().getHeightPixels() / 6;
                // 判断是否已经达到删除区域
                Resources resources;
                int bgColor;
                Drawable dra;
                if (point[1] < screenLocation[1] - baseLine) {
                    resources = MyApplication.getInstance().getApplicationContext()
                            .getResources();
                    bgColor = resources.getColor(R.color.bg_title_color);
                    dra = MyApplication.getInstance().getApplicationContext()
                            .getResources().getDrawable(R.drawable.delete);
                    inDeleteArea = true;

                } else {
                    resources = MyApplication.getInstance().getApplicationContext()
                            .getResources();
                    bgColor = resources.getColor(R.color.delete_dis_bg_color);
                    dra = MyApplication.getInstance().getApplicationContext()
                            .getResources().getDrawable(R.drawable.delete_dis);
                }
                this.deleteImage.setBackgroundColor(bgColor);
                this.deleteImage.setImageDrawable(dra);

                // In the delete area every highlight is cleared and dropTarget is set to null so
                // finishDrag will not swap; otherwise only the target is highlighted.
                for (int i = 0; i < windows.size(); i++) {
                    if (inDeleteArea) {
                        windows.get(i).getContainer().getWindowLayout()
                                .setViewReplaced(false);
                        dropTarget = null;
                    } else {
                        if (target == windows.get(i).getContainer()) {
                            this.dropTarget.getWindowLayout().setViewReplaced(
                                    true);
                        } else {
                            windows.get(i).getContainer().getWindowLayout()
                                    .setViewReplaced(false);
                        }
                    }
                }
            }
        }
    }

    /**
     * Needs both drag fields non-null, as finishDrag checks before calling.
     */
    protected void swapWindows() {
        if (dragSource == dropTarget) {
            return;
        }

        // The source's old cell is saved first, because the source is overwritten before the
        // target takes that cell.
        int dragSourceScreenIndex = dragSource.getScreenIndex();
        int dragSourceColumnIndex = dragSource.getColumnIndex();
        int dragSourceRowIndex = dragSource.getRowIndex();

        dragSource.setScreenIndex(dropTarget.getScreenIndex());
        dragSource.setColumnIndex(dropTarget.getColumnIndex());
        dragSource.setRowIndex(dropTarget.getRowIndex());
        dragSource.setCGRect(windowGroup.getCGRect(
                dragSource.getScreenIndex(), dragSource.getColumnIndex(),
                dragSource.getRowIndex()));

        dropTarget.setScreenIndex(dragSourceScreenIndex);
        dropTarget.setColumnIndex(dragSourceColumnIndex);
        dropTarget.setRowIndex(dragSourceRowIndex);
        dropTarget.setCGRect(windowGroup.getCGRect(
                dropTarget.getScreenIndex(), dropTarget.getColumnIndex(),
                dropTarget.getRowIndex()));

        // 交换两个窗口在列表中的位置
        int dragSourceIndex = 0;
        int dropTargetIndex = 0;
        for (int i = 0; i < windows.size(); i++) {
            PlayWindow playWindow = windows.get(i);
            if (playWindow.getContainer() == dragSource) {
                dragSourceIndex = i;
            }
            if (playWindow.getContainer() == dropTarget) {
                dropTargetIndex = i;
            }
        }

        PlayWindow dragSourcePlayWindow = windows.get(dragSourceIndex);
        // Serials are set to the list positions the windows are about to take.
        dragSourcePlayWindow.getContainer().setWindowSerial(dropTargetIndex);
        PlayWindow dropTargetPlayWindow = windows.get(dropTargetIndex);
        dropTargetPlayWindow.getContainer().setWindowSerial(dragSourceIndex);

        // Both windows are removed, then the one going to the lower index is inserted first so the
        // higher index stays valid. With [A,B,C,D,E], source B at 1 and target D at 3, removal
        // leaves [A,C,E], add(1,D) gives [A,D,C,E], and add(3,B) gives [A,D,C,B,E].
        windows.remove(dragSourcePlayWindow);
        windows.remove(dropTargetPlayWindow);

        if (dragSourceIndex < dropTargetIndex) {
            windows.add(dragSourceIndex, dropTargetPlayWindow);
            windows.add(dropTargetIndex, dragSourcePlayWindow);
        } else {
            windows.add(dropTargetIndex, dragSourcePlayWindow);
            windows.add(dragSourceIndex, dropTargetPlayWindow);
        }

        // 更新设备对应的窗口序列号
        if (updateDevices) {
            // Each device gets the window index of its window's new position; windows with no
            // device are skipped.
            if (devices != null) {
                BaseDevice dragSourceDevice = dragSourcePlayWindow
                        .getDevice();
                if (dragSourceDevice != null) {
                    dragSourceDevice.setWindowIndex(dropTargetIndex);
                }

                BaseDevice dropTargetDevice = dropTargetPlayWindow
                        .getDevice();
                if (dropTargetDevice != null) {
                    dropTargetDevice.setWindowIndex(dragSourceIndex);
                }
            }
        }
        // Relayout places both containers at their swapped rectangles.
        windowGroup.requestLayout();
    }

    /**
     * Swaps only when both drag fields are set, then clears every replaced highlight in either
     * case.
     */
    protected void finishDrag() {
        if (dragSource != null && dropTarget != null) {
            swapWindows();
        }
        for (int i = 0; i < windows.size(); i++) {
            windows.get(i).getContainer().getWindowLayout()
                    .setViewReplaced(false);
        }
    }

    /**
     * Must run before a drag so startDrag compares against the group's current screen position.
     */
    protected void updateScreenLocation() {
        windowGroup.getLocationOnScreen(screenLocation);
    }

    public boolean isAnyPlaying() {
        for (PlayWindow window : windows) {
            if (window.getState() == PlayWindow.State.PLAYING) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns 0 both when window 0 is selected and when none is; getSelectedWindow is called again
     * on each pass.
     */
    public int getSelectedIndex() {
        for (int i = 0; i < windows.size(); i++) {
            if (getSelectedWindow() == windows.get(i)) {
                return i;
            }
        }
        return 0;
    }

    public WindowGroup getWindowGroup() {
        return windowGroup;
    }

    /**
     * Returns the managed list itself, so changes made by callers affect layout and swaps.
     */
    public ArrayList<PlayWindow> getWindows() {
        return windows;
    }

    public int getGridSize() {
        return gridSize;
    }

    public void setDeleteImage(ImageView deleteImage) {
        this.deleteImage = deleteImage;
    }

}
