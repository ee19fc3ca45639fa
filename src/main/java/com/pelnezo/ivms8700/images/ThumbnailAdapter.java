/*
 * Supplies square thumbnails for a list of images, reusing row views through a holder kept in each
 * view's tag. Each bind shows a loading placeholder and then asks the image loader for the
 * thumbnail path. It applies the loaded bitmap only if the view's tag still points to the same
 * image. Selection and video overlays are switched on or off from the image's state on every bind.
 */
package com.pelnezo.ivms8700.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.pelnezo.ivms8700.R;
import com.pelnezo.ivms8700.application.MyApplication;
import com.pelnezo.ivms8700.images.bean.Image;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ThumbnailAdapter extends BaseAdapter {
	
	/**
	 * Items are copied in from the caller's list and never kept by reference, so later changes to
	 * that list only show after setItems.
	 */
	private List<Image> items = new CopyOnWriteArrayList<Image>();
	private LayoutInflater inflater;
	
	ThumbnailAdapter(Context context, List<Image> items) {
		this.items.clear();
		this.items.addAll(items);
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	public void setItems(List<Image> items) {
		this.items.clear();
		this.items.addAll(items);
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so it does not stay with an image when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (null == convertView) {
			holder = new ViewHolder();
			// Sizing and child lookups run only when a view is inflated; recycled views reuse the
			// holder from their tag.
			convertView = inflater.inflate(R.layout.images_listview_thumbnail_item_layout, null);
			
			// 四列缩略图,宽高均为屏幕宽度的四分之一
			int width = MyApplication.getInstance().getAppHelper().getWidthPixels() / 4;
			holder.container = (RelativeLayout) convertView.findViewById(R.id.rl_images_thumbnail_item);
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.container.getLayoutParams();
			params.width = width;
			params.height = width;
			holder.container.setLayoutParams(params);
			
			holder.thumbnail = (ImageView) convertView.findViewById(R.id.img_images_thumbnail_item);
			holder.selectedMask = (ImageView) convertView.findViewById(R.id.img_images_thumbnail_item_selected_bg);
			holder.videoMask = (ImageView) convertView.findViewById(R.id.img_images_thumbnail_item_video_bg);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		final Image image = items.get(position);
		// The view is reset to the placeholder first, or a recycled view would keep its previous
		// image until the load finishes.
		holder.thumbnail.setImageResource(R.drawable.img_loading);
		// The callback below reads this tag back as its identity check.
		holder.thumbnail.setTag(image);
		
		ImageLoader2.getInstance().displayImage(image.getThumbnailsPath(), holder.thumbnail,
				true, new ImageLoader2.ImageCallback() {
					@Override
					public void onImageLoaded(Bitmap bitmap, ImageView view) {
						// 仅当视图仍绑定同一图片时才显示,避免复用视图时错位
						if (null != view && null != view.getTag() && view.getTag() == image) {
							view.setImageDrawable(new BitmapDrawable(bitmap));
						}
					}
		});
		
		// Both branches set visibility because a recycled view may still carry the other state.
		if (image.isSelected()) {
			holder.selectedMask.setVisibility(View.VISIBLE);
		} else {
			holder.selectedMask.setVisibility(View.GONE);
		}
		
		if (image.getType() == Image.ImageType.VIDEO) {
			holder.videoMask.setVisibility(View.VISIBLE);
		} else {
			holder.videoMask.setVisibility(View.GONE);
		}
		
		return convertView;
	}
	
	public class ViewHolder {
		public RelativeLayout container;
		public ImageView thumbnail;
		public ImageView selectedMask;
		public ImageView videoMask;
	}
}
