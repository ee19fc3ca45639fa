/*
 * Binds a list of resource tree nodes to list rows, showing each node's name and icon. Node type 1
 * is a control center, 2 an area and 3 a door, and door rows show a status line in place of the
 * right arrow. Tapping a door row converts the node into a Door and opens DoorDetailActivity with
 * it. Tapping any other node sends a permission-protected broadcast carrying that node. The
 * adapter keeps the list it is given rather than a copy, so the caller and the adapter share one
 * list until clear is called.
 */
package com.pelnezo.ivms8700.door;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnezo.ivms8700.R;
import com.pelnezo.ivms8700.application.MyApplication;
import com.pelnezo.ivms8700.door.bean.Door;
import com.pelnezo.ivms8700.resource.bean.SubResourceNodeBean;
import com.pelnezo.ivms8700.util.ToastUtil;

import java.util.List;

public class DoorListAdapter2 extends BaseAdapter {

    private Activity activity;
    /**
     * Null until the first addItems call with a non-null list, and null again after clear;
     * getCount and getItem treat null as an empty list.
     */
    private List<Object> items;

    public DoorListAdapter2(Activity activity) {
        this.activity = activity;
    }

    //添加数据
    public void addItems(List<Object> items) {
        // A null argument is ignored. The first list is stored by reference, so later addAll calls
        // write into the caller's list. For example, after clear then addItems(fragmentList), a
        // further addItems(extra) also grows fragmentList.
        if (items != null) {
            if (this.items == null) {
                this.items = items;
            } else {
                this.items.addAll(items);
            }
        }
    }

    public void clear() {
        // Drops the reference instead of emptying the list, so a list shared with a caller is left
        // intact; callers still have to call notifyDataSetChanged.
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
        // The position doubles as the id, so an id stays tied to a node only while the list order
        // is unchanged.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DoorViewHolder h;
        // Rows are recycled. A new row is inflated, with its child views cached in a
        // DoorViewHolder tag, only when no convertView is supplied; otherwise the cached holder is
        // reused, so every field below must be reset for each position.
        if (convertView == null) {
            h = new DoorViewHolder();
            convertView = activity.getLayoutInflater()
                    .inflate(R.layout.pelnezo_door_item, null);
            h.nameView = (TextView) convertView.findViewById(R.id.tx_name);//门文字名称
            h.iconView = (ImageView) convertView.findViewById(R.id.img_icon);//门图标显示
            h.arrowView = (ImageView) convertView.findViewById(R.id.iv_go);//≥图标
            h.detailView = (TextView) convertView.findViewById(R.id.tx_detail);//用显示门状态
            convertView.setTag(h);
        } else {
            h = (DoorViewHolder) convertView.getTag();
        }

        // The cast expects every item to be a SubResourceNodeBean; a null item leaves the recycled
        // row showing whatever it held before.
        final SubResourceNodeBean node = (SubResourceNodeBean) getItem(position);//node里面有名字、id和节点类型
        if (node != null) {
            //给nameView赋值
            String name = getDisplayName(node);
            h.nameView.setText(name);

            //图标显示
            h.iconView.setImageResource(getIconRes(node));


            // Both arrow and status visibility are set in each branch because a recycled row may
            // come from the other kind of node.
            if (3 == node.getNodeType()) {//记录类型(1-控制中心；2-区域；3-门；)
                //隐藏右箭头
                h.arrowView.setVisibility(View.GONE);

                //显示门状态
                h.detailView.setVisibility(View.VISIBLE);
                String statusName = getStatusText(node);
                h.detailView.setText(statusName);

            } else {
                //显示右箭头
                h.arrowView.setVisibility(View.VISIBLE);
                //隐藏门状态文本
                h.detailView.setVisibility(View.GONE);
            }

            // The listener is replaced on every bind, so a recycled row acts on the node it now
            // shows, captured through the final local.
            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    //如果是门
                    if (3 == node.getNodeType()) {
                        Door door = toDoor(node);
                        openDoorDetail(door);

                    } else {
                        //发广播
                        sendAddRequest(node);
                    }
                }
            });
        }

        return convertView;
    }

    //数据Door与SubResourceNodeBean并行数据对应着
    private Door toDoor(SubResourceNodeBean node) {
        Door door = new Door();
        door.setID(String.valueOf(node.getId()));
        door.setIsOnline(node.getIsOnline());
        door.setName(node.getName());
        door.setSysCode(node.getSysCode());
        door.setState(node.getState());
        door.setUserCapability(node.getUserCapability());
        door.setGroupID("" + node.getGroupId());

        return door;
    }

    private void openDoorDetail(Door door) {
        // A null Door shows the exception toast and opens nothing.
        if (door == null) {
            // 弹出异常信息提示框
            ToastUtil.showShortToast(activity, R.string.txtExceptionOper);
            return;
        }

        //跳到门详情，并存入数据
        Intent it = new Intent(activity, DoorDetailActivity.class);
        it.putExtra("Door", door);
        activity.startActivity(it);
    }

    //给nameView赋值
    private String getDisplayName(Object obj) {
        // Objects that are not nodes get an empty name rather than null, so setText always
        // receives a string.
        String name = "";

        if (obj instanceof SubResourceNodeBean) {//如果是门、区域等有名字的类型
            name = ((SubResourceNodeBean) obj).getName();//给名字赋值
        }

        return name;
    }

    //获得门状态文字添加到detailView
    private String getStatusText(SubResourceNodeBean node) {
        // Returns an empty string for any node that is not a door.
        String statusStr = "";
        if (3 == node.getNodeType()) {//记录类型(1-控制中心；2-区域；3-门；)
            // Any isOnline value other than 1, not only 0, shows the offline text. When online,
            // states 1 to 4 map to open, closed, normally open and normally closed, and 0 or any
            // other value maps to unknown; for example, isOnline 1 with state 7 gives unknown.
            switch (node.getIsOnline()) {//在线状态：0-离线，1-在线
                case 0:
                    statusStr = activity.getResources().getString(R.string.status_outline);//离线
                    break;
                case 1:
                    switch (node.getState()) {//门详情门状态
                        case 1:
                            statusStr = activity.getResources().getString(R.string.door_status_open);//开门
                            break;
                        case 2:
                            statusStr = activity.getResources().getString(R.string.door_status_close);//关闭
                            break;
                        case 3://门常开
                            statusStr = activity.getResources().getString(R.string.door_status_often_open);//敞开
                            break;
                        case 4://门常关
                            statusStr = activity.getResources().getString(R.string.door_status_often_close);//常关
                            break;
                        case 0:
                        default:
                            statusStr = activity.getResources().getString(R.string.door_status_unknown);//未知
                            break;
                    }
                    break;
                default:
                    statusStr = activity.getResources().getString(R.string.status_outline);//离线，同"0"
                    break;

            }
        }


        return statusStr;
    }

    //图标显示
    private int getIconRes(Object obj) {
        // The door icon is the default, so type 3 and any unlisted type show it; only types 1 and
        // 2 switch to the control-unit or region icon.
        int res = R.drawable.list_door;
        if (obj instanceof SubResourceNodeBean) {
            switch (((SubResourceNodeBean) obj).getNodeType()) {
                case 1:
                    res = R.drawable.camera_list_cotrol_unit;//"1"-控制中心
                    break;
                case 2:
                    res = R.drawable.camera_list_region;//"2"-区域
                    break;
            }
        }

        return res;
    }

    //发广播，请求在门树结构下加一层
    private void sendAddRequest(SubResourceNodeBean node) {
        // The node travels under the extra key "SubResource"; passing
        // MyApplication.BROADCAST_PERMISSION limits delivery to receivers holding that permission.
        Intent it = new Intent("com.pelnezo.ivms8700.door_frag_add");
        it.putExtra("SubResource", node);
        activity.sendBroadcast(it, MyApplication.BROADCAST_PERMISSION);
    }

    /**
     * Caches a row's child views in its tag so findViewById runs only when a row is first
     * inflated.
     */
    private class DoorViewHolder {
        TextView nameView;
        ImageView iconView;
        TextView detailView;
        ImageView arrowView;
    }
}
