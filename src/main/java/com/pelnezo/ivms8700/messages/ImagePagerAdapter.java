/*
 * Supplies ViewPager pages, each a zoomable image fetched from the server's picture endpoint for
 * one Image in the list. instantiateItem inflates the page, adds it to the container, wires single
 * and double taps, starts the load and records the image view by position in views. destroyItem
 * undoes both the container add and that record. The page layout itself serves as the key object,
 * which isViewFromObject compares by identity.
 */
package com.pelnezo.ivms8700.messages;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.pelnezo.ivms8700.R;
import com.pelnezo.ivms8700.application.MyApplication;
import com.pelnezo.ivms8700.config.ApiConfig;
import com.pelnezo.ivms8700.images.bean.Image;
import com.pelnezo.ivms8700.widget.ZoomImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.List;

public class ImagePagerAdapter extends PagerAdapter {
	private Context context;
	private List<Image> images;
	/**
	 * Image views of the pages currently instantiated, keyed by their position.
	 */
	private SparseArray<ZoomImageView> views;
	private LayoutInflater inflater;
	private OnTapListener listener;

	public static interface OnTapListener {
		void onTap();
	}

	public ImagePagerAdapter(Context context, List<Image> images) {
		this.context = context;
		this.images = images;
		views = new SparseArray<ZoomImageView>();
		inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		RelativeLayout rl = (RelativeLayout) inflater.inflate(R.layout.pelnezo_msg_detail_img_viewpager_item,
				null);
		container.addView(rl);
		final ZoomImageView imageView = (ZoomImageView) rl.findViewById(R.id.msg_detail_img_viewpager_imgview);

		imageView.setSingleTapListener(new ZoomImageView.SingleTapListener() {

			@Override
			public void onSingleTap() {
				// This refers to the field, not the loader callback of the same name declared
				// further down; a single tap does nothing when no tap listener is set.
				if (listener != null) {
					listener.onTap();
				}
			}

			@Override
			public void onDoubleTap(MotionEvent e) {
				// toggle between the fitted scale and a 4x zoom around the tapped point
				if (imageView != null) {
					// An initial scale below 1 means the image was shrunk to fit, so any scale
					// above 2 already counts as zoomed and resets. Otherwise only a scale of 4 or
					// more resets. For example, init 0.5 with scale 3 resets, while init 1.2 with
					// scale 3 zooms to 4.
					if (imageView.getInitScale() < 1.0f) {
						if (imageView.getScale() > 2.0f) {
							imageView.resetScale();
						} else {
							imageView.zoomTo(4.0f, e.getX(), e.getY());
						}
					} else {
						if (imageView.getScale() >= 4.0f) {
							imageView.resetScale();
						} else {
							imageView.zoomTo(4.0f, e.getX(), e.getY());
						}
					}

				}
			}
		});
		Image image = images.get(position);
		ImageLoadingListener listener = new ImageLoadingListener() {
			@Override
			public void onLoadingStarted(String imageUri, View view) {
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				// The zoom is reset on failure as well as on success, so the page always starts
				// fitted to whatever the view now holds.
				imageView.resetScale();
			}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				imageView.resetScale();
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {
			}
		};

		String picUrl = String.format(ApiConfig.ApiUrls.getPicUrl,
				ApiConfig.ApiUrls.getBaseHost());
		// Same URL scheme as the grid: the encoded image path goes in the url query parameter.
		picUrl += "?" + "url=" + Uri.encode(image.getImagePath());
		ImageLoader.getInstance().displayImage(picUrl, imageView,
				MyApplication.getInstance().getDisplayImageOptions(), listener);
		views.put(position, imageView);
		return rl;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
		views.remove(position);
	}

	@Override
	public int getCount() {
		return images == null ? 0 : images.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// This identity check works because instantiateItem returns the page layout itself.
		return view == object;
	}
}
