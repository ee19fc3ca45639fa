/*
 * Shows SubResourceNodeBean items in a flat list, each row with an icon chosen by node type and
 * the node's name. Row views are cached in a holder stored as the row's tag and rebound on reuse.
 */
package com.pelnezo.ivms8700.alarm.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnezo.ivms8700.R;
import com.pelnezo.ivms8700.resource.bean.SubResourceNodeBean;

import java.util.ArrayList;

/**
 * Desc 下级控制中心资源列表适配器
 */

public class SubResourceAdapter extends BaseAdapter {

    private Context context;
    /**
     * May be null, giving zero rows; getView reads it without a null check.
     */
    private ArrayList<SubResourceNodeBean> nodes;

    public SubResourceAdapter(Context context, ArrayList<SubResourceNodeBean> nodes) {
        this.context = context;
        this.nodes = nodes;
    }

    @Override
    public int getCount() {
        return nodes != null ? nodes.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return nodes != null ? nodes.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SubResourceViewHolder viewHolder;
        if (convertView == null) {
            // Inflates against the parent without attaching, so the list view adds the row itself.
            convertView = LayoutInflater.from(context).inflate(R.layout.item_alarm_sub_res, parent, false);
            viewHolder = new SubResourceViewHolder();
            viewHolder.icon = (ImageView) convertView.findViewById(R.id.icon);
            viewHolder.valueText = (TextView) convertView.findViewById(R.id.node_value);
            viewHolder.arrowIcon = (ImageView) convertView.findViewById(R.id.arrow_right);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (SubResourceViewHolder) convertView.getTag();
        }
        SubResourceNodeBean node = nodes.get(position);
        // Every node type except 1 keeps this area icon; for example types 0 and 2 both show
        // img_area.
        int iconId = R.drawable.img_area;
        switch (node.getNodeType()) {
            case 1: // control center node
                iconId = R.drawable.img_ctrl_center;
                break;
        }
        viewHolder.icon.setImageResource(iconId);
        viewHolder.valueText.setText(node.getName());
        return convertView;
    }

    public static class SubResourceViewHolder {
        public ImageView icon;
        public TextView valueText;
        public ImageView arrowIcon;
    }
}
