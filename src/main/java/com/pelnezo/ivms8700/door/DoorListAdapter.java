/*
 * Backs a list of saved doors. Each row shows the door's name, a status line and a fixed door
 * icon, and tapping a row opens DoorDetailActivity. The status comes from the string fields
 * isOnline and state, parsed as integers. The same fields are parsed again to build the Door
 * passed to the detail screen. Doors from each addDoors call are appended until clearDoors resets
 * the list.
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
import com.pelnezo.ivms8700.db.dao.DoorCollect;
import com.pelnezo.ivms8700.door.bean.Door;
import com.pelnezo.ivms8700.util.Md5Util;
import com.pelnezo.ivms8700.util.ToastUtil;

import java.util.List;

public class DoorListAdapter extends BaseAdapter {
	private Activity activity;
	/**
	 * Null until the first non-null addDoors; a null list reads as an empty one.
	 */
	private List<DoorCollect> doors;

	public DoorListAdapter(Activity activity) {
		this.activity = activity;
	}

	/**
	 * The first list is kept by reference and later lists are appended into it, so the caller's
	 * first list grows too. This method does not call notifyDataSetChanged.
	 */
	public void addDoors(List<DoorCollect> list) {
		if (list != null) {
			if (doors == null) {
				doors = list;
			} else {
				doors.addAll(list);
			}
		}
	}

	public void clearDoors() {

		// Drops the reference instead of emptying the list, so the list passed to the first
		// addDoors keeps its contents.
		doors = null;

	}

	@Override
	public int getCount() {
		return doors != null ? doors.size() : 0;
	}

	public DoorCollect getDoor(int position) {
		return doors != null ? doors.get(position) : null;
	}

	@Override
	public Object getItem(int position) {
		return getDoor(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		DoorViewHolder holder;
		if (convertView == null) {
			holder = new DoorViewHolder();

			convertView = activity.getLayoutInflater().inflate(
					R.layout.pelnezo_door_item, null);
			holder.nameView = (TextView) convertView.findViewById(R.id.tx_name);
			holder.detailView = (TextView) convertView
					.findViewById(R.id.tx_detail);
			holder.iconView = (ImageView) convertView
					.findViewById(R.id.img_icon);
			holder.arrowView = (ImageView) convertView.findViewById(R.id.iv_go);
			convertView.setTag(holder);
		} else {
			holder = (DoorViewHolder) convertView.getTag();
		}
		// 隐藏门禁详情跳转按钮
		holder.arrowView.setVisibility(View.GONE);
		// The icon and the hidden arrow are reset on every bind, whether the row is new or
		// recycled.
		holder.iconView.setImageResource(R.drawable.list_door);
		final DoorCollect door = getDoor(position);
		if (door != null) {
			holder.nameView.setText(nonNullText(door.getName()));
			holder.detailView.setText(getStatusText(door));
			// The listener is attached again on each bind to capture this row's door.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openDoorDetail(door);
				}
			});
		}
		return convertView;

	}

	private void openDoorDetail(DoorCollect door) {
		if (door == null) {
			ToastUtil.showShortToast(activity, R.string.txtExceptionOper);
			return;
		}

		// Copies the saved record into a Door. isOnline and state are strings here, so a value
		// that is not a number throws NumberFormatException when the row is tapped.
		Door _door = new Door();
		_door.setID(door.getID());
		_door.setName(door.getName());
		_door.setDoorPosition(door.getPosition());
		_door.setIsOnline(Integer.parseInt(door.getIsOnline()));
		_door.setState(Integer.parseInt(door.getState()));

		Intent intent = new Intent(activity, DoorDetailActivity.class);
		intent.putExtra("Door", _door);
		activity.startActivity(intent);
	}

	/**
	 * A blank name is shown as empty text.
	 */
	private String nonNullText(String text) {
		return Md5Util.isBlank(text) ? "" : text;
	}

	/**
	 * door state
	 */
	private String getStatusText(DoorCollect door) {
		String text = "";
		// Only isOnline 1 shows a door state; 0 and any other value show offline. For example,
		// isOnline "1" with state "2" gives the closed text, and state "9" gives the unknown text.
		switch (Integer.parseInt(door.getIsOnline())) {

		case 0: // 离线
			text = activity.getResources().getString(R.string.status_outline);
			break;
		case 1: // 在线
			switch (Integer.parseInt(door.getState())) {

			case 0:
				text = activity.getResources().getString(
						R.string.door_status_unknown);
				break;
			case 1:
				text = activity.getResources().getString(
						R.string.door_status_open);
				break;
			case 2:
				text = activity.getResources().getString(
						R.string.door_status_close);
				break;
			case 3:
				text = activity.getResources().getString(
						R.string.door_status_often_open);
				break;
			case 4:
				text = activity.getResources().getString(
						R.string.door_status_often_close);
				break;

			default:
				text = activity.getResources().getString(
						R.string.door_status_unknown);
				break;
			}

			break;

		default:
			text = activity.getResources().getString(R.string.status_outline);
			break;
		}
		return text;

	}

	private class DoorViewHolder {

		TextView nameView;
		TextView detailView;
		ImageView iconView;
		ImageView arrowView;
	}
}
