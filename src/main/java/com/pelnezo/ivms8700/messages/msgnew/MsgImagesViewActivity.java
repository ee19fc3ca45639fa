/*
 * Shows message pictures full-screen in a pager. The caller passes an array of picture URLs and a
 * start index as extras, fillImages wraps each URL as a PICTURE Image, and an ImagePagerAdapter
 * pages through them from that index. Tapping the back button or the pager closes the screen.
 */
package com.pelnezo.ivms8700.messages.msgnew;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.pelnezo.ivms8700.R;
import com.pelnezo.ivms8700.base.BaseActivity;
import com.pelnezo.ivms8700.images.bean.Image;
import com.pelnezo.ivms8700.messages.ImagePagerAdapter;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class MsgImagesViewActivity extends BaseActivity implements
		View.OnClickListener {
	/**
	 * Callers such as MsgDetailNewActivity use these keys from here when filling the intent.
	 */
	public static String EXTRA_CUR_INDEX = "cur_img_index_key";
	public static String EXTRA_IMAGE_LIST = "imagelist_key";

	private List<Image> images;
	private ViewPager viewPager;
	private ImagePagerAdapter pagerAdapter;

	/**
	 * Every page-change callback is empty, so the attached listener tracks nothing.
	 */
	private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int arg0) {
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.msg_images_view_activity);

		initViews();
		setupPager();
	}

	private void initViews() {
		// mTitle is inherited from BaseActivity. The title bar's operation view is made invisible
		// rather than gone, so it still takes up its space.
		mTitle = (TextView) findViewById(R.id.title_title);
		mTitle.setText(R.string.msg_capture);

		View title_operation = (View) findViewById(R.id.title_operation);
		title_operation.setVisibility(View.INVISIBLE);
		findViewById(R.id.title_back).setOnClickListener(this);
		viewPager = (ViewPager) findViewById(R.id.images_viewpager);
		viewPager.setOnClickListener(this);
	}

	private void setupPager() {
		fillImages(getIntent().getStringArrayExtra(EXTRA_IMAGE_LIST));
		pagerAdapter = new ImagePagerAdapter(this, images);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(pageChangeListener);
		pagerAdapter.notifyDataSetChanged();
		// The index defaults to 0 when the extra is absent; the adapter is set first so there are
		// pages to move to.
		viewPager.setCurrentItem(getIntent().getIntExtra(EXTRA_CUR_INDEX, 0));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_back:
		case R.id.images_viewpager:
			finish();
			break;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		ImageLoader.getInstance().stop();
	}

	private void fillImages(String[] urls) {
		// A missing or empty array leaves images null, and that null is what the pager adapter
		// receives.
		if(urls == null || urls.length <= 0) {
			return;
		}
		
		if(images == null) {
			images = new ArrayList<Image>();
		}
		
		int length = urls.length;
		for (int i = 0; i < length; i++) {
			Image image = new Image();
			image.setImagePath(urls[i]);
			image.setType(Image.ImageType.PICTURE);
			images.add(image);
		}
	}
}
