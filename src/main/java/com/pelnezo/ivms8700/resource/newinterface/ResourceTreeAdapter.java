/*
 * Binds a flat list of resource nodes to tree rows, each showing a fixed video icon and the node's
 * name. Callers set and read a selected index; the adapter marks that row pressed and dims nodes
 * that are not online.
 */
package com.pelnezo.ivms8700.resource.newinterface;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnezo.ivms8700.R;
import com.pelnezo.ivms8700.resource.bean.SubResourceNodeBean;

import java.util.List;

/**
 *  定义资源树形结构Adapter
 */
public class ResourceTreeAdapter extends BaseAdapter {

	private Activity activity;

	private List<SubResourceNodeBean> items;

	/**
	 * -1 means no row is marked; clear resets it.
	 */
	private int selectedIndex = -1;

	public ResourceTreeAdapter(Activity activity) {
		this.activity = activity;
	}

	/**
	 * The first non-null list is kept by reference, later lists are appended to it, and null is
	 * ignored.
	 */
	public void addItems(List<SubResourceNodeBean> items) {
		if (items != null) {
			if (this.items == null) {
				this.items = items;
			} else {
				this.items.addAll(items);
			}
		}
	}

	public void clear() {
		items = null;
		selectedIndex = -1;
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
		this.selectedIndex = position;
	}

	public int getSelectedPosition() {
		return selectedIndex;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TreeViewHolder holder = null;
		if (convertView == null) {
			holder = new TreeViewHolder();
			convertView = activity.getLayoutInflater().inflate(R.layout.layout_item_res_tree, null);
			holder.nameView = (TextView) convertView.findViewById(R.id.node_value);
			holder.iconView = (ImageView) convertView.findViewById(R.id.icon);
			convertView.setTag(holder);
		} else {
			holder = (TreeViewHolder) convertView.getTag();
		}

		SubResourceNodeBean bean = (SubResourceNodeBean) getItem(position);
		// The pressed state is set on every bind so a recycled view does not keep another row's
		// highlight.
		if (bean != null) {
			holder.iconView.setImageResource(R.drawable.img_video);
			holder.nameView.setText(bean.getName());
			// 触摸按下效果
			convertView.setPressed(position == selectedIndex);
			// Any isOnline other than 1 dims the whole row to 60% opacity.
			if (1 != bean.getIsOnline()) {
				convertView.setAlpha(0.6f);
			} else {
				convertView.setAlpha(1.0f);
			}
		}

		return convertView;
	}

	private class TreeViewHolder {
		ImageView iconView;
		TextView nameView;
	}

}
