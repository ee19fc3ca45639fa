/*
 * Drives an ExpandableListView in which each group row is a subsystem and each group has exactly
 * one child row that hosts a non-scrolling nested list of that subsystem's zones, filled by a
 * DefenceAdapter. subSystems and childZones are parallel lists indexed by group position. Clicks
 * on a zone in the nested list, or on the child's footer arrow, are passed with the group position
 * to the OnSubSystemActionListener given through setListener.
 */
package com.pelnezo.ivms8700.alarm.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnezo.ivms8700.R;
import com.pelnezo.ivms8700.alarm.bean.SubSystemAndDefenceBean;
import com.pelnezo.ivms8700.widget.NoScrollListView;

import java.util.ArrayList;

/**
 * Desc 报警布撤侧的子系统列表适配器 <br/>
 * 注：将子系统的设防区域列表以子条目的形式添加到子系统列表。并规定：
 * 每一个子系统仅有一个子条目包含所有该子系统的设防区域信息，该子条目的键在ExpandableListView里标识为0
 */

public class SubSystemAdapter extends BaseExpandableListAdapter {

    protected final static String TAG = SubSystemAdapter.class.getSimpleName();
    private Context context;
    private LayoutInflater inflater;
    private ArrayList<SubSystemAndDefenceBean> subSystems;
    /**
     * Must hold an inner list for every group that is shown, because getChildView, bindChildItems
     * and getChild index it without bounds checks; an inner list may be empty.
     */
    private ArrayList<ArrayList<SubSystemAndDefenceBean>> childZones;
    /**
     * Optional; while null, zone and arrow clicks are ignored.
     */
    private OnSubSystemActionListener listener;

    public SubSystemAdapter(Context context, ArrayList<SubSystemAndDefenceBean> subSystems,
                            ArrayList<ArrayList<SubSystemAndDefenceBean>> childZones) {
        this.context = context;
        this.subSystems = subSystems;
        this.childZones = childZones;
        inflater = LayoutInflater.from(context);
    }

    public void setListener(OnSubSystemActionListener listener) {
        this.listener = listener;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                             ViewGroup parent) {
        GroupViewHolder viewHolder;
        // Group rows follow the holder pattern: views are looked up once and cached in the tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_alarm_sub_system_group, parent, false);
            viewHolder = new GroupViewHolder();
            viewHolder.icon = (ImageView) convertView.findViewById(R.id.icon);
            viewHolder.nameText = (TextView) convertView.findViewById(R.id.txt_name);
            viewHolder.stateText = (TextView) convertView.findViewById(R.id.txt_state);
            viewHolder.hostText = (TextView) convertView.findViewById(R.id.txt_host_and_num);
            viewHolder.unreadText = (TextView) convertView.findViewById(R.id.txt_unread_number);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (GroupViewHolder) convertView.getTag();
        }
        SubSystemAndDefenceBean subSystem = subSystems.get(groupPosition);
        // State 0 shows the unknown icon with the unknown text, 1 the on icon and text, 2 the off
        // icon with the off text; any other value shows the off icon with the unknown text.
        int stateIconId = R.drawable.img_alarm_subsystem_off;
        int stateStringId = R.string.sub_system_state_unknown;
        switch (subSystem.getState()) {
            case 0:
                stateIconId = R.drawable.img_alarm_subsystem_unknown;
                break;
            case 1:
                stateIconId = R.drawable.img_alarm_subsystem_on;
                stateStringId = R.string.sub_system_state_on;
                break;
            case 2:
                stateStringId = R.string.sub_system_state_off;
                break;
        }
        viewHolder.icon.setImageResource(stateIconId);
        viewHolder.nameText.setText(subSystem.getName());
        viewHolder.stateText.setText(context.getResources().getString(stateStringId));
        viewHolder.hostText.setText(subSystem.getHostName());
        // The badge is shown only for a positive count, for example 3 shows "3"; for 0 it is GONE,
        // so it takes no space in the row.
        if (subSystem.getAlarmZoneNum() > 0) {
            viewHolder.unreadText.setVisibility(View.VISIBLE);
            viewHolder.unreadText.setText(String.valueOf(subSystem.getAlarmZoneNum()));
        } else {
            viewHolder.unreadText.setVisibility(View.GONE);
        }
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                             View convertView, ViewGroup parent) {
        // convertView is not reused: each call inflates a new layout and binds a new
        // DefenceAdapter, so the nested list reflects the current contents of childZones every
        // time the child is drawn.
        View v = inflater.inflate(R.layout.layout_alarm_sub_system_child_listview, parent, false);
        NoScrollListView childView = (NoScrollListView) v.findViewById(R.id.view_child_listview);
        ImageView arrowView = (ImageView) v.findViewById(R.id.view_footer_vertical_arrow);
        // The arrow points down when the group's zone list is empty and up when it holds zones.
        arrowView.setImageResource(childZones.get(groupPosition).isEmpty() ? R.drawable.ic_arrow_down : R.drawable.ic_arrow_up);
        bindChildItems(childView, arrowView, groupPosition);
        return v;
    }

    /**
     * Both listeners capture the groupPosition of this bind, which stays correct because child
     * views are rebuilt on every call.
     */
    private void bindChildItems(NoScrollListView listView, final ImageView arrowView, final int groupPosition) {
        listView.setAdapter(new DefenceAdapter(context, childZones.get(groupPosition)));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null) {
                    // position is the row index within the nested list, and therefore an index
                    // into childZones.get(groupPosition), not the outer child position, which is
                    // always 0.
                    listener.onChildItemClick(groupPosition, position);
                }
            }
        });
        arrowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onArrowClick(arrowView, groupPosition);
                }
            }
        });
    }

    @Override
    public int getGroupCount() {
        return subSystems != null ? subSystems.size() : 0;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // The single child is returned even when a subsystem has no zones, so an expanded group
        // always shows the footer arrow.
        return 1; // 1个子条目包含所有子系统的分区
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groupPosition < getGroupCount() ? subSystems.get(groupPosition) : null;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // childPosition can only be 0 here, so this returns the group's first zone; with an empty
        // inner list get(0) throws IndexOutOfBoundsException.
        return childPosition < getChildrenCount(groupPosition) ? childZones.get(groupPosition).get(childPosition) : null;
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Every group id and child id is 0, which matches hasStableIds returning false.
        return 0;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    public static class GroupViewHolder {
        public ImageView icon;
        public TextView nameText;
        public TextView stateText;
        public TextView hostText;
        public TextView unreadText;
    }

    public interface OnSubSystemActionListener {
        void onChildItemClick(int groupPosition, int childPosition);
        void onArrowClick(ImageView arrowView, int groupPosition);
    }
}
