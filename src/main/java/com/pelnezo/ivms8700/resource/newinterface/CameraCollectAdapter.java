/*
 * Adapts a list of CameraCollect records into rows, each showing a fixed video icon and the
 * record's name. A row is marked pressed when its position matches the stored selection, and it is
 * dimmed when its online flag is a number other than 1. Items arrive through setItems and are
 * dropped with clear. Neither call notifies the list, so callers call notifyDataSetChanged
 * afterwards.
 */
package com.pelnezo.ivms8700.resource.newinterface;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnezo.ivms8700.R;
import com.pelnezo.ivms8700.db.dao.CameraCollect;
import com.pelnezo.ivms8700.util.Logger;

import java.util.List;

/**
 * Camera collection adapter
 */
public class CameraCollectAdapter extends BaseAdapter {

    private final String TAG = getClass().getSimpleName();
    private List<CameraCollect> items;
    private Activity activity;
    /**
     * record position selected.
     */
    private int selectedPosition = -1;

    public CameraCollectAdapter(Activity activity) {
        this.activity = activity;
    }

    /**
     * The first non-null list is adopted as the backing list itself, and later calls append into
     * that same list object until clear runs. A null argument is ignored.
     */
    public void setItems(List<CameraCollect> list) {
        if (list != null) {
            if (items == null) {
                items = list;
            } else {
                items.addAll(list);
            }
        }
    }

    public void clear() {
        // Drops the reference rather than emptying the list, so the next setItems adopts its
        // argument instead of appending to it.
        items = null;
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return items != null ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // Rows are recycled: a fresh row is inflated and its child views are cached in a
        // ViewHolder tag only when convertView is null.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = activity.getLayoutInflater().inflate(R.layout.layout_item_res_tree, null);
            holder.nameView = (TextView) convertView.findViewById(R.id.node_value);
            holder.iconView = (ImageView) convertView.findViewById(R.id.icon);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        CameraCollect node = (CameraCollect) getItem(position);
        if (node != null) {
            holder.iconView.setImageResource(R.drawable.img_video);
            holder.nameView.setText(node.getName());
            // A selectedPosition of -1 matches no row, so every row is drawn unpressed until a
            // selection is set.
            convertView.setPressed(position == selectedPosition);
            convertView.setAlpha(getOnlineAlpha(node.getIsOnline()));
        }
        return convertView;
    }

    private class ViewHolder {
        ImageView iconView;
        TextView nameView;
    }

    /**
     * Returns 1.0 for null, empty, "1" or non-numeric text, where the parse failure is only
     * logged. Returns 0.6 for any other integer, for example "0".
     */
    private float getOnlineAlpha(String isOnline) {
        float alpha = 1.0f;
        if (!TextUtils.isEmpty(isOnline)) {
            try {
                if (1 != Integer.parseInt(isOnline)) {
                    alpha = 0.6f;
                }
            } catch (Exception e) {
                Logger.log(TAG, "Integer.parseInt exception!onlineStr="
                        + isOnline);
            }
        }
        return alpha;
    }
}
