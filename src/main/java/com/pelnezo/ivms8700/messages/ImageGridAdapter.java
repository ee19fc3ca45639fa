/*
 * Supplies a four-column grid of square thumbnails for a list of Image items. Every cell is
 * freshly inflated and sized by adjustItemSize. The adapter-wide imageType decides what each cell
 * shows: PICTURE cells fetch the image through the server's picture endpoint with the shared
 * ImageLoader, while VIDEO cells show an overlay and the item name instead of a picture. The cell
 * size is computed once and then reused for every cell.
 */
package com.pelnezo.ivms8700.messages;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelnezo.ivms8700.R;
import com.pelnezo.ivms8700.application.MyApplication;
import com.pelnezo.ivms8700.config.ApiConfig;
import com.pelnezo.ivms8700.images.bean.Image;
import com.pelnezo.ivms8700.util.Logger;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.List;

public class ImageGridAdapter extends BaseAdapter {
	private Context context;
	private List<Image> images;
	private Image.ImageType imageType;
	private LayoutInflater inflater;
	/**
	 * Filled on the first call to adjustItemSize and reused for every later cell, so the same
	 * params object ends up set on each cell.
	 */
	private LinearLayout.LayoutParams itemLayoutParams;

	public ImageGridAdapter(Context context, List<Image> images, Image.ImageType imageType) {
		this.context = context;
		this.images = images;
		this.imageType = imageType;
		inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * 等分屏幕，使item正方形
	 */
	private void adjustItemSize(View item) {
		// Width per cell = (screen width - 2 * side padding - 3 gaps) / 4, using integer division.
		// For example, 1080 px with 20 px padding and 10 px gaps gives (1080 - 40 - 30) / 4 = 252.
		// Only the first item's params object is resized, and the cast requires the cell's parent
		// in the layout to be a LinearLayout.
		if (itemLayoutParams == null) {
			int autoWidth = MyApplication.getInstance().getAppHelper().getWidthPixels();
			autoWidth -= context.getResources().getDimensionPixelSize(
					R.dimen.msg_center_detail_img_gridview_padding_left_right) * 2;
			autoWidth -= context.getResources().getDimensionPixelSize(
					R.dimen.msg_center_detail_img_gridview_horizontal_space) * (4 - 1);
			autoWidth /= 4;
			itemLayoutParams = (LinearLayout.LayoutParams) item.getLayoutParams();
			itemLayoutParams.width = autoWidth;
			itemLayoutParams.height = autoWidth;
		}
		item.setLayoutParams(itemLayoutParams);
	}

	@Override
	public int getCount() {
		return images == null ? 0 : images.size();
	}

	@Override
	public Object getItem(int position) {
		// With a non-null list, a position outside it still throws.
		return images == null ? null : images.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("ViewHolder")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is ignored, so a new cell is inflated on every call, which is why the
		// ViewHolder lint warning is suppressed.
		View view = inflater.inflate(R.layout.images_listview_thumbnail_item_layout, null);
		RelativeLayout itemLayout = (RelativeLayout) view.findViewById(R.id.rl_images_thumbnail_item);
		ImageView imageView = (ImageView) view.findViewById(R.id.img_images_thumbnail_item);
		ImageView videoBgImageView = (ImageView) view.findViewById(R.id.img_images_thumbnail_item_video_bg);
		TextView tvName = (TextView)view.findViewById(R.id.tv_name);
		adjustItemSize(itemLayout);
		// Any type other than PICTURE or VIDEO leaves the cell with its layout defaults.
		if (imageType == Image.ImageType.PICTURE) {
			videoBgImageView.setVisibility(View.GONE);
			tvName.setVisibility(View.GONE);
			Image image = images.get(position);
			ImageLoadingListener listener = new ImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {
				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					Logger.log("MsgImagesGridViewAdapter", "load image fail");
				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				}

				@Override
				public void onLoadingCancelled(String imageUri, View view) {
				}
			};

			String picUrl = String.format(ApiConfig.ApiUrls.getPicUrl,
					ApiConfig.ApiUrls.getBaseHost());
			// The image path is URL-encoded and passed as the url query parameter, so characters
			// such as ? or & in it stay part of that one value.
			picUrl += "?" + "url=" + Uri.encode(image.getImagePath());

			ImageLoader.getInstance().displayImage(picUrl, imageView, MyApplication.getInstance()
					.getDisplayImageOptions(), listener);
		} else if (Image.ImageType.VIDEO == imageType) {
			Image image = images.get(position);
			videoBgImageView.setVisibility(View.VISIBLE);
			// Clears the picture so the video cell shows only the overlay and the name.
			imageView.setImageDrawable(null);
			tvName.setVisibility(View.VISIBLE);
			String name = image.getName();
			// A null name becomes empty; otherwise two leading spaces are added, e.g. cam1 is
			// shown as two spaces followed by cam1.
			name = (name == null)?"":("  " + name);
			tvName.setText(name);
		}
		return view;
	}
}
