/*
 * Builds the row view for one resource tree node. It inflates the row layout once per holder,
 * shows the node's name and an icon chosen by its node type, and exposes the row checkbox the
 * fragment uses to mark the selection. Expansion toggling needs no visual change here.
 */
package com.pelnezo.ivms8700.alarm;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnezo.ivms8700.R;
import com.pelnezo.ivms8700.resource.bean.SubResourceNodeBean;
import com.treeview.model.TreeNode;

public class AlarmTreeNodeAdapter extends TreeNode.BaseNodeViewHolder<SubResourceNodeBean>{

    /**
     * Shared by all holders; each constructor reassigns it from the same dimension resource.
     */
    private static int nodePadding = 0;
    private View itemView;
    private TextView nameView;
    private CheckBox checkBox;
    private ImageView iconView;

    public AlarmTreeNodeAdapter(Context context) {
        super(context);
        Resources resource = context.getResources();
        AlarmTreeNodeAdapter.nodePadding = resource.getDimensionPixelSize(R.dimen.res_tree_node_padding);
    }

    @Override
    public View createNodeView(TreeNode node, SubResourceNodeBean itemData) {
        // The row is built on the first call only; later calls return the same view with the name
        // and icon from that first call.
        if(null == itemView){
            LayoutInflater inflater = LayoutInflater.from(context);
            itemView = inflater.inflate(R.layout.layout_item_alarm_tree, null,false);//加载实例化一个布局
            nameView = (TextView) itemView.findViewById(R.id.node_value);
            nameView.setText(itemData.getName());
            checkBox = (CheckBox) itemView.findViewById(R.id.btn_check_state);
            iconView = (ImageView) itemView.findViewById(R.id.icon);
            iconView.setImageResource(getIconResource(itemData.getNodeType()));
        }
        return itemView;
    }

    @Override
    public void toggle(boolean selected) {
        //无需处理
    }

    /**
     * Node type 2 maps to img_area and 1 to img_ctrl_center; any other value, including the 0 used
     * for unparsable types, gets img_video.
     */
    private int getIconResource(int nodeType){
        int iconRes = R.drawable.img_video;
        switch(nodeType){
            case 2:
                iconRes  = R.drawable.img_area;
                break;
            case 1:
                iconRes  = R.drawable.img_ctrl_center;
                break;
        }

        return iconRes;
    }

    /**
     * Returns null until createNodeView has built the row.
     */
    public CheckBox getCheckBox() {
        return checkBox;
    }
}
