/*
 * A horizontally scrolling row of icon buttons, one for each ToolbarItem, placed in the single
 * LinearLayout that init creates. setItems and relayoutItems rebuild the row by wrapping each item
 * in an ItemLayout whose ActionImageButton carries the item. Clicks go through one shared listener
 * to every registered ButtonClickListener. Selected and enabled state is held on the buttons, in
 * items, and in the parallel mirrorItems list; the setters update all three. Lookups by ActionType
 * keep the last matching button. Scrolling, layout and becoming visible each report the scroll
 * position and the maximum range to a ScrollCallBack.
 */
package com.pelnezo.ivms8700.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.pelnezo.ivms8700.application.MyApplication;
import com.pelnezo.ivms8700.util.Logger;

import java.util.ArrayList;

public class Toolbar extends HorizontalScrollView {

    private final ArrayList<ButtonClickListener> clickListeners = new ArrayList<ButtonClickListener>();
    /**
     * Static, so it is shared by every Toolbar; it caps how many items the portrait width is
     * divided among.
     */
    public static int maxVisibleItems = 5;
    private LinearLayout contentLayout;
    private ArrayList<ToolbarItem> items;
    /**
     * Indexed in parallel with items and must have at least as many entries, because the setters
     * read the same index from both lists.
     */
    private ArrayList<ToolbarItem> mirrorItems;
    /**
     * Width in pixels given to each ItemLayout.
     */
    private int itemWidth = 0;

    private ScrollCallBack scrollCallBack;

    public Toolbar(Context context) {
        super(context);
        init(context);
    }

    public Toolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public Toolbar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public interface ButtonClickListener {
        public void onItemClick(Toolbar.ActionImageButton button);
    }

    public interface ScrollCallBack {
        void onScrolled(int scrollX, int Y, int maxRange);
    }

    public static class ToolbarItem {
        ActionType type;
        private int iconResId;
        private boolean selected = false;
        private boolean enabled = true;

        public ToolbarItem(ActionType type, int iconResId) {
            this.type = type;
            this.iconResId = iconResId;
        }

        public ActionType getType() {
            return type;
        }

        public int getIconResId() {
            return iconResId;
        }

        public void setIconResId(int iconResId) {
            this.iconResId = iconResId;

        }

        public boolean isSelected() {
            return selected;
        }

        public void setSelected(boolean select) {
            this.selected = select;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enable) {
            this.enabled = enable;
        }
    }

    public enum ActionType {
        CAPTURE_PIC,
        RECORD,
        PTZ,
        QUALITY,
        STOP_ALL,
        VOICE_TALK,
        ALARM,
        PLAY_PAUSE,
        PLAY_SPEED,
        SOUND,
        ENLARGE,
        DELETE_IMAGE,
        SHARE_IMAGE
    }

    /**
     * Image button that carries the toolbar item it was created for.
     */
    public static class ActionImageButton extends ImageButton {
        private ToolbarItem itemData;
        private int itemId;

        public ActionImageButton(Context context) {
            super(context);
        }

        public ActionImageButton(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public ActionImageButton(Context context, AttributeSet attrs,
                                 int defStyleAttr) {
            super(context, attrs, defStyleAttr);
        }

        public void setItemData(ToolbarItem itemData) {
            this.itemData = itemData;
        }

        public ToolbarItem getItemData() {
            return itemData;
        }

        public int getItemID() {
            return itemId;
        }

        public void setItemID(int itemId) {
            this.itemId = itemId;
        }
    }

    public class ItemLayout extends LinearLayout {
        private ActionImageButton actionButton;

        public ItemLayout(Context context) {
            super(context);
            setupLayout();
        }

        private void setupLayout() {
            super.setGravity(Gravity.CENTER_HORIZONTAL);
            super.setPadding(0, 0, 0, 0);
            super.setOrientation(LinearLayout.VERTICAL);
        }

        public void bindItem(final ToolbarItem item) {
            // Each call adds a new button to the layout, and the getter returns the most recent
            // one.
            ItemLayout.this.actionButton = new ActionImageButton(getContext());
            ItemLayout.this.actionButton.setBackgroundResource(item
                    .getIconResId());
            ItemLayout.this.actionButton.setItemData(item);
            // The button copies the item's state at bind time; later changes reach it only through
            // the Toolbar setters or a rebuild.
            ItemLayout.this.actionButton.setSelected(item.isSelected());
            ItemLayout.this.actionButton.setEnabled(item.isEnabled());

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER_HORIZONTAL;
            super.addView(ItemLayout.this.actionButton, params);
            Logger.log("tag", "initContent");

        }

        public ActionImageButton getActionImageButton() {
            return this.actionButton;
        }
    }

    private View.OnClickListener itemClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            ActionImageButton button = (Toolbar.ActionImageButton) v;

            // Every ActionType constant is listed here, and each click goes to all listeners in
            // the order they were registered. A new constant must also be added here, or its
            // clicks fall to default and are dropped.
            switch (button.getItemData().getType()) {
                case CAPTURE_PIC:
                case RECORD:
                case PTZ:
                case QUALITY:
                case STOP_ALL:
                case VOICE_TALK:
                case ALARM:
                case PLAY_PAUSE:
                case SOUND:
                case ENLARGE:
                case DELETE_IMAGE:
                case SHARE_IMAGE:
                case PLAY_SPEED:
                    for (ButtonClickListener l : clickListeners) {
                        l.onItemClick(button);
                    }
                    break;
                default:
                    break;
            }

        }
    };

    public void setItems(ArrayList<ToolbarItem> items,
                                      ArrayList<ToolbarItem> mirrorItems, int itemWidth) {
        this.contentLayout.removeAllViews();
        this.itemWidth = itemWidth;
        this.items = items;
        this.mirrorItems = mirrorItems;
        for (ToolbarItem item : items) {
            ItemLayout itemLayout = new ItemLayout(
                    getContext());
            itemLayout.bindItem(item);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    this.itemWidth, LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER_HORIZONTAL;
            this.contentLayout.addView(itemLayout, params);
            itemLayout.getActionImageButton().setOnClickListener(
                    this.itemClickListener);
        }
    }

    public void relayoutItems() {
        // items must be non-null and non-empty: in portrait an empty list makes visibleItems 0,
        // and the division throws ArithmeticException.
        if (getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_LANDSCAPE)
            this.itemWidth = getResources().getDisplayMetrics().widthPixels
                    / (items.size() + 2);
        else {
            int visibleItems = items.size() > maxVisibleItems ? maxVisibleItems
                    : items.size();
            this.itemWidth = getResources().getDisplayMetrics().widthPixels
                    / visibleItems;
        }
        // This result replaces the width computed just above, so the app helper's landscape flag
        // decides the final width. Landscape: 1920 px with 6 items gives 1920 / 8 = 240. Portrait:
        // 1080 px with 7 items caps at 5 and gives 216.
        if (MyApplication.getInstance().getAppHelper().isLandscape()) {
            this.itemWidth = getResources().getDisplayMetrics().widthPixels
                    / (items.size() + 2);
        } else {
            int visibleItems = items.size() > maxVisibleItems ? maxVisibleItems
                    : items.size();
            this.itemWidth = getResources().getDisplayMetrics().widthPixels
                    / visibleItems;
        }
        this.contentLayout.removeAllViews();
        for (ToolbarItem item : items) {
            ItemLayout itemLayout = new ItemLayout(
                    getContext());
            itemLayout.bindItem(item);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    this.itemWidth, LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER_HORIZONTAL;
            this.contentLayout.addView(itemLayout, params);
            itemLayout.getActionImageButton().setOnClickListener(
                    this.itemClickListener);
        }
    }

    public void setItemSelected(Toolbar.ActionType type,
                                boolean selected) {
        ActionImageButton temp = null;
        // Every child is scanned and the last button with a matching type is kept.
        for (int i = 0; i < contentLayout.getChildCount(); i++) {
            ItemLayout itemLayout = (ItemLayout) contentLayout
                    .getChildAt(i);
            temp = itemLayout.getActionImageButton().getItemData()
                    .getType() == type ? itemLayout.getActionImageButton()
                    : temp;
        }
        if (temp != null) {
            temp.setSelected(selected);
        }
        // Each items entry of this type is updated together with the mirrorItems entry at the same
        // index.
        for (int i = 0; i < items.size(); i++) {
            ToolbarItem item1 = items.get(i);
            ToolbarItem item2 = mirrorItems.get(i);
            if (item1.getType() == type) {
                item1.setSelected(selected);
                item2.setSelected(selected);
            }
        }
    }

    public boolean isItemSelected(ActionType type) {
        ActionImageButton button = null;
        for (int i = 0; i < contentLayout.getChildCount(); i++) {
            ItemLayout t = (ItemLayout) contentLayout.getChildAt(i);
            button = t.getActionImageButton().getItemData()
                    .getType() == type ? t.getActionImageButton()
                    : button;
        }
        // Returns false when no button has the type.
        if (button != null)
            return button.isSelected();
        else
            return false;
    }

    public ActionImageButton findButton(ActionType type) {
        ActionImageButton button = null;
        for (int i = 0; i < contentLayout.getChildCount(); i++) {
            ItemLayout t = (ItemLayout) contentLayout.getChildAt(i);
            button = t.getActionImageButton().getItemData()
                    .getType() == type ? t.getActionImageButton()
                    : button;
        }
        // Returns null when no button has the type.
        return button != null ? button : null;

    }

    public void setItemEnabled(Toolbar.ActionType type, boolean enable) {
        ActionImageButton temp = null;
        for (int i = 0; i < contentLayout.getChildCount(); i++) {
            ItemLayout t = (ItemLayout) contentLayout.getChildAt(i);
            temp = t.getActionImageButton().getItemData()
                    .getType() == type ? t.getActionImageButton()
                    : temp;
        }
        if (temp != null) {
            temp.setEnabled(enable);
        }
        // Keeps items and mirrorItems in step in the same way as setItemSelected does.
        for (int i = 0; i < items.size(); i++) {
            ToolbarItem item1 = items.get(i);
            ToolbarItem item2 = mirrorItems.get(i);
            if (item1.getType() == type) {
                item1.setEnabled(enable);
                item2.setEnabled(enable);
            }
        }
    }

    private void init(Context context) {
        // Any existing children are cleared first, because a HorizontalScrollView accepts only one
        // direct child.
        super.removeAllViews();
        this.contentLayout = new LinearLayout(getContext());
        this.contentLayout.setOrientation(LinearLayout.HORIZONTAL);
        this.contentLayout.setGravity(Gravity.CENTER);
        super.addView(this.contentLayout, new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollCallBack != null) {
            // The scroll position is passed doubled. The range is the content width minus the view
            // width, which is zero or negative when all the items fit.
            scrollCallBack.onScrolled(getScrollX() * 2, 0,
                    contentLayout.getMeasuredWidth() - getMeasuredWidth());
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The range is reported again after every layout, so listeners see any new widths.
        super.onLayout(changed, l, t, r, b);
        if (scrollCallBack != null) {
            scrollCallBack.onScrolled(getScrollX() * 2, 0,
                    contentLayout.getMeasuredWidth() - getMeasuredWidth());
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // The range is reported only when the view becomes visible, not when it is hidden.
        if (visibility == View.VISIBLE) {
            if (scrollCallBack != null) {
                scrollCallBack.onScrolled(getScrollX() * 2, 0,
                        contentLayout.getMeasuredWidth() - getMeasuredWidth());
            }
        }
    }

    public void setOnScrollCallBack(ScrollCallBack scrollCallBack) {
        this.scrollCallBack = scrollCallBack;
    }

    public LinearLayout getContentLinearLayout() {
        return contentLayout;
    }

    public void addClickListener(ButtonClickListener listener) {
        this.clickListeners.add(listener);
    }
}
