/*
 * Feeds a list view with one row per ChainPreview, showing its name with an icon and text color
 * chosen by its online flag. The list comes in through setPreviews and is read by position in
 * getCount, getPreview and getView, while rows are recycled through a ViewHolder kept in each
 * view's tag.
 */
package com.pelnezo.ivms8700.messages.msgnew;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnezo.ivms8700.R;
import com.pelnezo.ivms8700.messages.bean.ChainPreview;

import java.util.ArrayList;
import java.util.List;

public class ChainPreviewAdapter extends BaseAdapter {
	private Activity activity;
	private List<ChainPreview> previews = new ArrayList<ChainPreview>();

	public ChainPreviewAdapter(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Keeps the caller's list reference as it is; a null list makes the adapter report zero rows.
	 */
	public void setPreviews(List<ChainPreview> previews) {
		this.previews = previews;
	}

	@Override
	public int getCount() {
		return previews == null? 0 : previews.size();
	}

	@Override
	public Object getItem(int position) {
		return getPreview(position);
	}

	public ChainPreview getPreview(int position) {
		return previews == null? null : previews.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position doubles as its id, so ids hold only while the list order stays the
		// same.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ChainPreview preview = getPreview(position);
		ViewHolder holder = null;
		if(null !=preview) {
			// A fresh row is inflated and its two child views are looked up once; recycled rows
			// get them back from the tag instead of searching again.
			if(null == convertView) {
				convertView = activity.getLayoutInflater().inflate(R.layout.msg_chainpreviews_item, null);
				holder = new ViewHolder();
				holder.nameView = (TextView) convertView.findViewById(R.id.tv_camera_name);
				holder.iconView = (ImageView) convertView.findViewById(R.id.iv_camera);
				convertView.setTag(holder);
			}
			else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			holder.nameView.setText(preview.getName());
			// An online flag of 0 selects the muted offline text and icon; any other value counts
			// as online.
			if(preview.getIsOnline() == 0) {
				holder.nameView.setTextColor(Color.parseColor("#999999"));
				holder.iconView.setImageResource(R.drawable.iv_camera_offline);
			}
			else {
				holder.nameView.setTextColor(Color.parseColor("#5d5d5d"));
				holder.iconView.setImageResource(R.drawable.iv_camera_online);
			}
		}
		
		return convertView;
	}
	
	private static final class ViewHolder {
		private TextView nameView;
		private ImageView iconView;
	}

}
