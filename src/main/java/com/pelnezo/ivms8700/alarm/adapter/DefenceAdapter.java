/*
 * Lists SubSystemAndDefenceBean items in a ListView, one row per item showing its name and a state
 * icon with matching text. Each row's child views are looked up once and cached in a holder kept
 * as the row's tag, so recycled rows are only rebound.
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
import com.pelnezo.ivms8700.alarm.bean.SubSystemAndDefenceBean;

import java.util.ArrayList;

/**
 * Desc 子系统的设防区域列表适配器
 */

public class DefenceAdapter extends BaseAdapter {

    /**
     * Used both to inflate rows and to resolve the state string for each bind.
     */
    private Context context;
    /**
     * May be null, and then the adapter reports zero rows; getView indexes it directly, so it must
     * stay non-null while rows are shown.
     */
    private ArrayList<SubSystemAndDefenceBean> defences;

    public DefenceAdapter(Context context, ArrayList<SubSystemAndDefenceBean> defences) {
        this.context = context;
        this.defences = defences;
    }

    @Override
    public int getCount() {
        return defences != null ? defences.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Returns null only when the list is null; a position outside the list throws from
        // ArrayList.get.
        return defences != null ? defences.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DefenceViewHolder viewHolder;
        // A new row is inflated only when none is offered for recycling; its views are cached in
        // the holder and read back from the tag on reuse.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_alarm_defence, parent, false);
            viewHolder = new DefenceViewHolder();
            viewHolder.icon = (ImageView) convertView.findViewById(R.id.icon);
            viewHolder.nameText = (TextView) convertView.findViewById(R.id.txt_name);
            viewHolder.stateText = (TextView) convertView.findViewById(R.id.txt_state);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (DefenceViewHolder) convertView.getTag();
        }
        SubSystemAndDefenceBean defenceBean = defences.get(position);
        // These defaults cover every state other than 1, 2 and 3; for example a state of 0 or 5
        // shows the unknown icon and unknown text.
        int stateIconId = R.drawable.img_alarm_defence_state_unknown;
        int stateStringId = R.string.defence_state_unknown;
        switch (defenceBean.getState()) {
            case 1:
                stateIconId = R.drawable.img_alarm_defence_state_panglu;
                stateStringId = R.string.defence_state_panglu;
                break;
            case 2:
                stateIconId = R.drawable.img_alarm_defence_state_backup;
                // State 2 pairs the backup icon with the panglu_backup string, not the plain
                // panglu string.
                stateStringId = R.string.defence_state_panglu_backup;
                break;
            case 3:
                stateIconId = R.drawable.img_alarm_defence_state_alarming;
                stateStringId = R.string.defence_state_alarming;
                break;
        }
        viewHolder.icon.setImageResource(stateIconId);
        viewHolder.nameText.setText(defenceBean.getName());
        viewHolder.stateText.setText(context.getResources().getString(stateStringId));
        return convertView;
    }

    public static class DefenceViewHolder {
        public ImageView icon;
        public TextView nameText;
        public TextView stateText;
    }
}
