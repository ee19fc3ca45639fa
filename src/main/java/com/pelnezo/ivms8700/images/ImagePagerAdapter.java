/*
 * Supplies the pages of a ViewPager over a list of Image items. A picture page loads the full
 * image into a zoomable ImageViewTouch. Any other type shows its thumbnail as a background with a
 * play button that reports the image path and position to the OnImageClickListener. Each live
 * page's views are kept in three position-keyed SparseArrays, filled by instantiateItem and
 * emptied by destroyItem. setItemBackgroundColor and refreshItemHeights therefore reach only pages
 * that currently exist, and pages created later pick up the stored color and fitToScreen values
 * instead.
 */
package com.pelnezo.ivms8700.images;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.pelnezo.ivms8700.R;
import com.pelnezo.ivms8700.images.activity.ImageViewTouch;
import com.pelnezo.ivms8700.images.bean.Image;

import java.util.List;

public class ImagePagerAdapter extends PagerAdapter {

    private List<Image> images = null;
    private LayoutInflater inflater;
    private int backgroundColor = 0xffffff;
    private SparseArray<ImageViewTouch> touchViews;
    private SparseArray<ImageView> bgViews;
    private SparseArray<RelativeLayout> layouts;
    private OnImageClickListener listener;
    private boolean fitToScreen = false;
    /**
     * Reference height for non-picture backgrounds; three quarters of it is used when not fitting
     * to the screen.
     */
    private int itemHeight;

    public void setOnImageClickListener(OnImageClickListener listener) {
        this.listener = listener;
    }

    public void setFitToScreen(boolean fitToScreen) {
        this.fitToScreen = fitToScreen;
        // Applies the new mode to pages already built; pages created later read the field in
        // instantiateItem.
        refreshItemHeights();
    }

    public ImagePagerAdapter(Activity activity, List<Image> images,
                             int backgroundColor, boolean fitToScreen, int itemHeight) {
        this.images = images;
        this.backgroundColor = backgroundColor;
        touchViews = new SparseArray<ImageViewTouch>();
        bgViews = new SparseArray<ImageView>();
        layouts = new SparseArray<RelativeLayout>();
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.fitToScreen = fitToScreen;
        this.itemHeight = itemHeight;
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page's layout itself as the key object, so an identity
        // comparison is enough.
        return view == object;
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes notifyDataSetChanged destroy and recreate every page, so each page
        // is rebuilt from the current list.
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.images_view_item_layout, null);
        final Image image = images.get(position);
        ImageViewTouch imageView = (ImageViewTouch) layout.findViewById(R.id.images_view_imageview);
        Button playBtn = (Button) layout.findViewById(R.id.images_view_play_btn);
        final ImageView bgView = (ImageView) layout.findViewById(R.id.image_preview_video_bg);
        imageView.setBackgroundColor(backgroundColor);
        layout.setBackgroundColor(backgroundColor);

        // The play button and video background are hidden for pictures, so only the non-picture
        // branch sets their height and click handler.
        if (Image.ImageType.PICTURE == image.getType()) {
            playBtn.setVisibility(View.GONE);
            bgView.setVisibility(View.GONE);

            ImageLoader2.getInstance().displayImage(image.getImagePath(), imageView, true, new ImageLoader2.ImageCallback() {
                @Override
                public void onImageLoaded(Bitmap bitmap, ImageView imageView) {
                    // The cast assumes the callback hands back the ImageViewTouch that was passed
                    // to displayImage.
                    if (imageView != null) {
                        ((ImageViewTouch) imageView).setBitmap(bitmap, true);
                    }
                }
            });

        } else {
            adjustItemHeight(bgView, this.fitToScreen);
            playBtn.setVisibility(View.VISIBLE);
            bgView.setVisibility(View.VISIBLE);

            ImageLoader2.getInstance().displayImage(image.getThumbnailsPath(), bgView, true, new ImageLoader2.ImageCallback() {
                @Override
                public void onImageLoaded(Bitmap bitmap, ImageView imageView) {
                    if (imageView != null) {
                        imageView.setImageDrawable(new BitmapDrawable(bitmap));
                    }
                }
            });

            playBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // Reports the full image path, not the thumbnail path, together with the
                        // page position.
                        listener.onImageClick(image.getImagePath(), position);
                    }
                }
            });
        }
        // The views are registered after the layout is added, and destroyItem removes all three
        // entries for the same position.
        container.addView(layout);
        touchViews.put(position, imageView);
        bgViews.put(position, bgView);
        layouts.put(position, layout);
        return layout;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removing the entries keeps the arrays limited to live pages, so later color or height
        // updates don't touch detached views.
        container.removeView((View) object);
        touchViews.remove(position);
        bgViews.remove(position);
        layouts.remove(position);
    }

    public ImageViewTouch getTouchView(int position) {
        return touchViews.get(position);
    }

    public void setItemBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
        ImageViewTouch imageView = null;
        RelativeLayout layout = null;
        int size = touchViews.size();
        // Iterates by keyAt because the keys are sparse: only pages the pager currently keeps
        // alive are present.
        for (int i = 0; i < size; i++) {
            int key = touchViews.keyAt(i);
            imageView = touchViews.get(key);
            if (imageView != null) {
                imageView.setBackgroundColor(this.backgroundColor);
            }
        }

        size = layouts.size();
        for (int i = 0; i < size; i++) {
            int key = layouts.keyAt(i);
            layout = layouts.get(key);
            if (layout != null) {
                layout.setBackgroundColor(this.backgroundColor);
            }
        }
    }

    /**
     * Every live page has a registered background view and is resized here, including picture
     * pages, where that view stays hidden.
     */
    public void refreshItemHeights() {
        ImageView bgView = null;
        int size = bgViews.size();
        for (int i = 0; i < size; i++) {
            int key = bgViews.keyAt(i);
            bgView = bgViews.get(key);
            if (bgView != null) {
                adjustItemHeight(bgView, fitToScreen);
            }
        }
    }

    public void adjustItemHeight(ImageView bgView, boolean fitToScreen) {
        // MATCH_PARENT fills the page. Otherwise the height is itemHeight * 3 / 4 in integer math,
        // so 800 gives 600 and 801 also gives 600.
        if (fitToScreen) {
            RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) bgView.getLayoutParams();
            rl.height = RelativeLayout.LayoutParams.MATCH_PARENT;
        } else {
            RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) bgView.getLayoutParams();
            rl.height = itemHeight * 3 / 4;
        }
        // Changing the existing LayoutParams in place does not start a new layout pass, so
        // requestLayout is needed for the new height to take effect.
        bgView.requestLayout();
    }

    public interface OnImageClickListener {
        public void onImageClick(String filePath, int position);
    }
}
