/*
 * Builds one row view of the resource tree for a SubResourceNodeBean. The tree library calls
 * createNodeView with the node and its data. Each call inflates a fresh row, sets the name and an
 * icon chosen by node type, and dims offline cameras.
 */
package com.pelnezo.ivms8700.resource.newinterface.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnezo.ivms8700.R;
import com.pelnezo.ivms8700.resource.bean.SubResourceNodeBean;
import com.treeview.model.TreeNode;

/**
 * Row of the camera tree: icon by node type, name, offline cameras dimmed.
 */
public class ResourceTreeItemView extends TreeNode.BaseNodeViewHolder<SubResourceNodeBean> {

    public ResourceTreeItemView(Context context) {
        super(context);
    }

    @Override
    public View createNodeView(TreeNode node, SubResourceNodeBean itemData) {
        // Inflated with a null parent, so the row's root layout params are not applied until the
        // tree adds the row.
        View itemView = LayoutInflater.from(context).inflate(R.layout.layout_item_res_tree, null, false);
        ((TextView) itemView.findViewById(R.id.node_value)).setText(itemData.getName());
        // Node types other than 1 or 2 keep the video icon. The online check sits only in that
        // branch, so control units and regions are never dimmed.
        int iconRes = R.drawable.img_video;
        if (1 == itemData.getNodeType()) {
            iconRes = R.drawable.camera_list_cotrol_unit;
        } else if (2 == itemData.getNodeType()) {
            iconRes = R.drawable.camera_list_region;
        } else if (1 != itemData.getIsOnline()) {
            itemView.setAlpha(0.6f);
        }
        ((ImageView) itemView.findViewById(R.id.icon)).setImageResource(iconRes);
        return itemView;
    }
}
