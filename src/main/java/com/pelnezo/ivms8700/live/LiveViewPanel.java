/*
 * Wires the live view's portrait and landscape controls to views the parent fragment already
 * holds, then keeps both sets in step with the device orientation and the chosen window split. The
 * constructor runs a fixed sequence: it fills the toolbar item lists, looks up every title,
 * toolbar and control-bar view, sizes both toolbars from the display metrics, and marks the
 * current split button. Afterwards the fragment drives the panel through the show, refresh and
 * update methods. Clicks on the back and split buttons come back through onClick, which changes
 * pageMode and pushes it into the WindowGroup and the parent's window controller. The pageMode
 * field is the state shared by onClick, setPageMode and selectWindowModeView.
 */
package com.pelnezo.ivms8700.live;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelnezo.ivms8700.R;
import com.pelnezo.ivms8700.application.MyApplication;
import com.pelnezo.ivms8700.config.ApiConfig;
import com.pelnezo.ivms8700.widget.PageIndicatorsView;
import com.pelnezo.ivms8700.widget.PlayWindow;
import com.pelnezo.ivms8700.widget.Toolbar;
import com.pelnezo.ivms8700.widget.Toolbar.ActionType;
import com.pelnezo.ivms8700.widget.Toolbar.ToolbarItem;
import com.pelnezo.ivms8700.widget.ToolbarContainer;
import com.pelnezo.ivms8700.widget.WindowGroup;

import java.util.ArrayList;

/**
 * Builds and switches the portrait and landscape controls of the live view, using views owned by
 * the parent fragment. Everywhere in this class a true isLandscape() selects the landscape
 * views and false selects the portrait views, so that flag must be read again at each call rather
 * than cached.
 */
public class LiveViewPanel implements OnClickListener,
		OnTouchListener {

	/**
	 * Parsed while the object is being constructed, before init() runs, so addToolbarItems() can
	 * already see it. A non-numeric protocolVersion throws NumberFormatException from the constructor.
	 */
	private double version = Double.valueOf(ApiConfig.protocolVersion);
	/**
	 * Filled once by addToolbarItems() and handed to the portrait toolbar. It holds six entries,
	 * plus a voice-talk entry when version is at least 2.5.
	 */
	public ArrayList<ToolbarItem> portraitToolbarItems = new ArrayList<ToolbarItem>();
	/**
	 * Holds the same actions in the same order as the portrait list, but with landscape drawables.
	 * Its size sets the landscape item width.
	 */
	public ArrayList<ToolbarItem> landscapeToolbarItems = new ArrayList<ToolbarItem>();

	private LiveFragment parent;
	/**
	 * Split mode code: 1, 2, 3 and 4 select the one, four, nine and sixteen window layouts. It
	 * starts at 0, which matches none of those cases.
	 */
	private int pageMode;
	/**
	 * When true, the portrait title frame stays GONE and the window group gets no top margin.
	 */
	private boolean hideTitle = false;

	private FrameLayout titleFrame;
	private LinearLayout titleBackFrame;
	private TextView titleText;
	private View titleOperation;
	private ImageView titleDeleteImage;
	
	private FrameLayout landscapeTitleFrame;
	private TextView landscapeTitleText;
	private ImageView landscapeDeleteImage;
	private RelativeLayout landscapePageIndicatorFrame;
	private PageIndicatorsView landscapePageIndicator;

	private ToolbarContainer toolbarContainer = null;
	private ToolbarContainer landscapeToolbarContainer = null;

	private FrameLayout controlBar;
	private FrameLayout playContainer;
	private WindowGroup windowGroup;
	private PageIndicatorsView pageIndicator;
	private TextView pageIndicatorNum;

	private ImageView pageOneImage;
	private ImageView pageFourImage;
	private ImageView pageNineImage;
	private ImageView pageSixteenImage;
	private LinearLayout splitPageFrame;
	private LinearLayout ptzFrame;
	private RelativeLayout ptzPopFrame;
	private LinearLayout qualityFrame;

	private FrameLayout landscapeControlBar;
	private LinearLayout landscapeSplitPageFrame;

	private LinearLayout landscapePageOneFrame;
	private ImageView landscapePageOneImage;

	private LinearLayout landscapePageFourFrame;
	private ImageView landscapePageFourImage;

	private LinearLayout landscapePageNineFrame;
	private ImageView landscapePageNineImage;

	private LinearLayout landscapePageSixteenFrame;
	private ImageView landscapePageSixteenImage;

	private LinearLayout landscapePtzFrame;
	private LinearLayout landscapeQualityFrame;

	/**
	 * The parent must already hold its views, because init() dereferences every lookup result at
	 * once.
	 */
	public LiveViewPanel(LiveFragment arg0, boolean hideTitle) {
		parent = arg0;
		this.hideTitle = hideTitle;
		init();
	}

	/**
	 * The item lists must be filled before the two toolbar inits read their sizes. Every view
	 * field must also be assigned before selectWindowModeView and the touch listeners use it.
	 */
	private void init() {
		addToolbarItems();
		initTitleBar();
		initLandscapeTitleBar();
		initPortraitToolbar();
		initLandscapeToolbar();
		initControlBar();
		initLandscapeControlBar();

		// At construction pageMode is still 0, so no split button is marked selected until
		// setPageMode is followed by another selectWindowModeView call.
		selectWindowModeView();

		landscapeTitleFrame.setOnTouchListener(this);
		landscapeToolbarContainer.setOnTouchListener(this);
		landscapeControlBar.setOnTouchListener(this);
	}

	private void initControlBar() {
		playContainer = (FrameLayout) findView(R.id.liveview_play_container);
		windowGroup = (WindowGroup) playContainer
				.findViewById(R.id.liveview_liveviewgroup);
		// A top margin is set only when the title bar is shown.
		windowGroup.setHaveTopMargin(hideTitle ? false : true);
		controlBar = (FrameLayout) findView(R.id.liveview_controlbar);
		pageIndicator = (PageIndicatorsView) controlBar
				.findViewById(R.id.liveview_pageindicator);
		pageIndicatorNum = (TextView) controlBar.findViewById(R.id.liveview_pageindicator_num);

		pageOneImage = (ImageView) controlBar
				.findViewById(R.id.liveview_page_one_img);
		pageOneImage.setOnClickListener(this);
		pageFourImage = (ImageView) controlBar
				.findViewById(R.id.liveview_page_four_img);
		pageFourImage.setOnClickListener(this);
		pageNineImage = (ImageView) controlBar
				.findViewById(R.id.liveview_page_nine_img);
		pageNineImage.setOnClickListener(this);
		pageSixteenImage = (ImageView) controlBar
				.findViewById(R.id.liveview_page_sixteen_img);
		pageSixteenImage.setOnClickListener(this);

		splitPageFrame = (LinearLayout) controlBar
				.findViewById(R.id.liveview_splite_page_frame);
		ptzFrame = (LinearLayout) controlBar
				.findViewById(R.id.liveview_ptz_frame);
		// Unlike its neighbours, this frame is searched for inside the play container, not the
		// control bar.
		ptzPopFrame = (RelativeLayout) playContainer
				.findViewById(R.id.ptz_pop_frame);

		qualityFrame = (LinearLayout) controlBar
				.findViewById(R.id.liveview_quality_frame);
	}

	private void initTitleBar() {
		titleFrame = (FrameLayout) findView(R.id.liveview_title_framelayout);
		// This only hides the frame. Its children are still looked up and wired below, so later
		// calls that touch them keep working.
		if (hideTitle) {
			titleFrame.setVisibility(View.GONE);
		}
		titleBackFrame = (LinearLayout) titleFrame
				.findViewById(R.id.title_back);
		titleText = (TextView) titleFrame
				.findViewById(R.id.title_title);
		titleText.setText(R.string.kLiveView);

		// the delete image comes either from the parent or from this title layout
		if (LiveFragment.isHandleNewLiveUi() ) {
			// In this case the delete image is the parent's view, so setTitleVisible and
			// getDeleteImage act on that view rather than on one in the title layout.
			titleDeleteImage = parent.getPreviewImageView();
		} else {
			titleDeleteImage = (ImageView) titleFrame
					.findViewById(R.id.liveview_delete_imageview);
		}
	
		titleBackFrame.setOnClickListener(this);
		titleOperation = titleFrame.findViewById(R.id.title_operation);
		// INVISIBLE hides the operation area but keeps its space in the title layout.
		titleOperation.setVisibility(View.INVISIBLE);
	}

	private void initLandscapeTitleBar() {
		landscapeTitleFrame = (FrameLayout) findView(R.id.landscape_title_layout);
		landscapeDeleteImage = (ImageView) landscapeTitleFrame
				.findViewById(R.id.land_liveview_delete_imageview);

		landscapePageIndicatorFrame = (RelativeLayout) landscapeTitleFrame
				.findViewById(R.id.landscape_pageindicator_frame);
		landscapeTitleText = (TextView) landscapeTitleFrame
				.findViewById(R.id.land_title_textview);
		landscapePageIndicator = (PageIndicatorsView) landscapeTitleFrame
				.findViewById(R.id.landscape_liveview_pageindicator);
	}

	private void initLandscapeControlBar() {
		landscapeControlBar = (FrameLayout) findView(R.id.landscape_control_bar);
		landscapeSplitPageFrame = (LinearLayout) landscapeControlBar
				.findViewById(R.id.landscape_page_splite_frame);
		landscapePageOneFrame = (LinearLayout) landscapeControlBar
				.findViewById(R.id.landscape_page_one);
		landscapePageOneImage = (ImageView) landscapeControlBar
				.findViewById(R.id.landscape_page_one_img);
		// Clicks are registered on the landscape frames, not their images, so onClick matches the
		// frame ids. The portrait bar registers its images instead.
		landscapePageOneFrame.setOnClickListener(this);
		landscapePageFourFrame = (LinearLayout) landscapeControlBar
				.findViewById(R.id.landscape_page_four);
		landscapePageFourImage = (ImageView) landscapeControlBar
				.findViewById(R.id.landscape_page_four_img);
		landscapePageFourFrame.setOnClickListener(this);
		landscapePageNineFrame = (LinearLayout) landscapeControlBar
				.findViewById(R.id.landscape_page_nine);
		landscapePageNineImage = (ImageView) landscapeControlBar
				.findViewById(R.id.landscape_page_nine_img);
		landscapePageNineFrame.setOnClickListener(this);
		landscapePageSixteenFrame = (LinearLayout) landscapeControlBar
				.findViewById(R.id.landscape_page_sixteen);
		landscapePageSixteenImage = (ImageView) landscapeControlBar
				.findViewById(R.id.landscape_page_sixteen_img);
		landscapePageSixteenFrame.setOnClickListener(this);

		landscapePtzFrame = (LinearLayout) landscapeControlBar
				.findViewById(R.id.landscape_ptz_control_frame);
		landscapeQualityFrame = (LinearLayout) landscapeControlBar
				.findViewById(R.id.landscape_quality_control_frame);
	}

	private void initPortraitToolbar() {
		toolbarContainer = (ToolbarContainer) findView(R.id.toolbar_container);
		Drawable toolbarBg = getContext().getResources().getDrawable(
				R.drawable.toolbar_bg);
		toolbarContainer.setBackgroundDrawable(toolbarBg);

		toolbarContainer.bindViews();
		int number;
		// The item count is capped at maxVisibleItems. The lists always hold at least six items,
		// so the divisor below is never zero.
		if (portraitToolbarItems.size() > Toolbar.maxVisibleItems) {
			number = Toolbar.maxVisibleItems;
		} else {
			number = portraitToolbarItems.size();
		}
		boolean flag = MyApplication.getInstance().getAppHelper()
				.isLandscape();
		int width;

		// The portrait width is shared among the visible items; when this runs in landscape,
		// heightPixels stands for that width. For example, 1080 pixels with 7 items and a cap of
		// at least 7 gives 1080 / 7 = 154 pixels per item, with integer division dropping the
		// remainder.
		if (flag) {
			width = MyApplication.getInstance().getResources()
					.getDisplayMetrics().heightPixels
					/ number;
		} else {
			width = MyApplication.getInstance().getResources()
					.getDisplayMetrics().widthPixels
					/ number;
		}

		toolbarContainer
				.getToolbar()
				.setItems(portraitToolbarItems, portraitToolbarItems, width);
	}

	private void initLandscapeToolbar() {
		landscapeToolbarContainer = (ToolbarContainer) findView(R.id.land_toolbar_container);
		Drawable toolbarBg = getContext().getResources().getDrawable(
				R.drawable.toolbar_landscape_bg);
		landscapeToolbarContainer.setBackgroundDrawable(toolbarBg);

		landscapeToolbarContainer.bindViews();

		boolean flag = MyApplication.getInstance().getAppHelper()
				.isLandscape();
		int width;
		// item width leaves room for two extra slots
		if (flag) {
			// In landscape the long side is widthPixels; when built in portrait, heightPixels
			// stands for it. With 1920 pixels and seven items, each item is 1920 / 9 = 213 pixels
			// wide.
			width = MyApplication.getInstance().getResources()
					.getDisplayMetrics().widthPixels
					/ (landscapeToolbarItems.size() + 2);
		} else {
			width = MyApplication.getInstance().getResources()
					.getDisplayMetrics().heightPixels
					/ (landscapeToolbarItems.size() + 2);
		}

		landscapeToolbarContainer.getToolbar().setItems(landscapeToolbarItems,
				landscapeToolbarItems, width);
	}

	/**
	 * Landscape always moves the dot indicator. Portrait updates only whichever of the dot and
	 * number indicators updatePageCount left visible. The text form is one-based, so position 0
	 * with 3 screens reads "1/3".
	 */
	public void updateSelectIndex(int position) {
		boolean flag = MyApplication.getInstance().getAppHelper()
				.isLandscape();
		if (flag) {
			landscapePageIndicator.setSelectIndex(position);
		} else {
			if (pageIndicator.getVisibility() == View.VISIBLE) {
				pageIndicator.setSelectIndex(position);
			}
			if (pageIndicatorNum.getVisibility() == View.VISIBLE) {
				pageIndicatorNum.setText((position + 1) + "/" + windowGroup.getScreenCount()
						);
			}
		}
	}


	/**
	 * In portrait, more than four pages switches from dots to a "current/total" label: 7 pages
	 * with page index 2 current shows "3/7". Four or fewer pages keep the dots. Landscape always
	 * uses dots, whatever the count.
	 */
	public void updatePageCount(int totalCount) {
		if (totalCount > 4 && !MyApplication.getInstance().getAppHelper().isLandscape()) {
			pageIndicator.setVisibility(View.GONE);
			pageIndicatorNum.setVisibility(View.VISIBLE);
			pageIndicatorNum.setText((windowGroup.getCurrentPage() + 1) + "/" + totalCount);
		} else {
			if (MyApplication.getInstance().getAppHelper().isLandscape()) {
				updateLandscapeIndicator(totalCount, windowGroup.getCurrentPage());
			} else {
				pageIndicatorNum.setVisibility(View.GONE);
				pageIndicator.setVisibility(View.VISIBLE);
				updatePortraitIndicator(totalCount, windowGroup.getCurrentPage());
			}
		}
		
	}

	/**
	 * Single-select mode lights only the current page's dot. requestLayout makes the view
	 * re-measure for the new dot count.
	 */
	private void updatePortraitIndicator(int count, int selectIndex) {
		pageIndicator.setMultiSelectable(false);
		pageIndicator.setItemCount(count);
		pageIndicator.setSelectIndex(selectIndex);

		pageIndicator.requestLayout();
	}

	private void updateLandscapeIndicator(int count, int selectIndex) {
		landscapePageIndicator.setMultiSelectable(false);
		landscapePageIndicator.setItemCount(count);
		landscapePageIndicator.setSelectIndex(selectIndex);
		landscapePageIndicator.requestLayout();
	}

	/**
	 * Both lists gain entries in the same action order. The voice-talk item is added only when the
	 * parsed protocol version is 2.5 or higher, so each list holds six or seven items.
	 */
	private void addToolbarItems() {
		portraitToolbarItems.add(new ToolbarItem(ActionType.CAPTURE_PIC,
				R.drawable.liveview_capturepic_selector));
		portraitToolbarItems.add(new ToolbarItem(ActionType.RECORD,
				R.drawable.liveview_record_selector));
		portraitToolbarItems.add(new ToolbarItem(ActionType.PTZ,
				R.drawable.liveview_ptz_selector));
		portraitToolbarItems.add(new ToolbarItem(ActionType.QUALITY,
				R.drawable.liveview_quality_selector));
		portraitToolbarItems.add(new ToolbarItem(ActionType.SOUND,
				R.drawable.liveview_sound_selector));
		portraitToolbarItems.add(new ToolbarItem(ActionType.ENLARGE,
				R.drawable.liveview_enlarge_selector));
		if (version >= 2.5) {
			portraitToolbarItems.add(new ToolbarItem(ActionType.VOICE_TALK,
					R.drawable.liveview_voicetalk_selector));
		}

		landscapeToolbarItems.add(new ToolbarItem(ActionType.CAPTURE_PIC,
				R.drawable.landscape_capturepic_selector));
		landscapeToolbarItems.add(new ToolbarItem(ActionType.RECORD,
				R.drawable.landscape_record_selector));
		landscapeToolbarItems.add(new ToolbarItem(ActionType.PTZ,
				R.drawable.landscape_ptz_selector));
		landscapeToolbarItems.add(new ToolbarItem(ActionType.QUALITY,
				R.drawable.landscape_quality_selector));
		landscapeToolbarItems.add(new ToolbarItem(ActionType.SOUND,
				R.drawable.landscape_sound_selector));
		landscapeToolbarItems.add(new ToolbarItem(ActionType.ENLARGE,
				R.drawable.landscape_enlarge_selector));
		if (version >= 2.5) {
			landscapeToolbarItems.add(new ToolbarItem(ActionType.VOICE_TALK,
					R.drawable.landscape_voicetalk_selector));
		}
	}

	/**
	 * Each of the eight select methods marks exactly one of its orientation's four split images as
	 * selected and clears the other three. That lets the selector drawables show the active split.
	 */
	private void selectPortraitPageOne() {
		pageOneImage.setSelected(true);
		pageFourImage.setSelected(false);
		pageNineImage.setSelected(false);
		pageSixteenImage.setSelected(false);
	}

	private void selectPortraitPageFour() {
		pageFourImage.setSelected(true);
		pageOneImage.setSelected(false);
		pageNineImage.setSelected(false);
		pageSixteenImage.setSelected(false);
	}

	private void selectPortraitPageNine() {
		pageNineImage.setSelected(true);
		pageOneImage.setSelected(false);
		pageFourImage.setSelected(false);
		pageSixteenImage.setSelected(false);
	}

	private void selectPortraitPageSixteen() {
		pageSixteenImage.setSelected(true);
		pageNineImage.setSelected(false);
		pageOneImage.setSelected(false);
		pageFourImage.setSelected(false);
	}

	private void selectLandscapePageOne() {
		landscapePageOneImage.setSelected(true);
		landscapePageFourImage.setSelected(false);
		landscapePageNineImage.setSelected(false);
		landscapePageSixteenImage.setSelected(false);
	}

	private void selectLandscapePageFour() {
		landscapePageFourImage.setSelected(true);
		landscapePageOneImage.setSelected(false);
		landscapePageNineImage.setSelected(false);
		landscapePageSixteenImage.setSelected(false);
	}

	private void selectLandscapePageNine() {
		landscapePageNineImage.setSelected(true);
		landscapePageOneImage.setSelected(false);
		landscapePageFourImage.setSelected(false);
		landscapePageSixteenImage.setSelected(false);
	}

	private void selectLandscapePageSixteen() {
		landscapePageSixteenImage.setSelected(true);
		landscapePageNineImage.setSelected(false);
		landscapePageOneImage.setSelected(false);
		landscapePageFourImage.setSelected(false);
	}

	/**
	 * INVISIBLE rather than GONE keeps the controls' layout space, so the views around them don't
	 * move when they are toggled.
	 */
	public void hideLandscapeControls() {
		landscapeToolbarContainer.setVisibility(View.INVISIBLE);
		landscapeControlBar.setVisibility(View.INVISIBLE);
		landscapePageIndicatorFrame.setVisibility(View.INVISIBLE);
	}

	public void showLandscapeControls() {
		landscapeToolbarContainer.setVisibility(View.VISIBLE);
		landscapeControlBar.setVisibility(View.VISIBLE);
		landscapePageIndicatorFrame.setVisibility(View.VISIBLE);
		// Reapplies the landscape dot drawable each time the controls are shown.
		landscapePageIndicator
				.setItemDrawable(R.drawable.landscape_pageindicators_selector);
	}

	/**
	 * Shows only the control bar and page indicator that belong to the current orientation. The
	 * portrait bar is removed with GONE, while a hidden landscape bar stays INVISIBLE and keeps
	 * its space.
	 */
	public void refreshControlVisibility() {
		boolean flag = MyApplication.getInstance().getAppHelper()
				.isLandscape();
		if (flag) {
			landscapeControlBar.setVisibility(View.VISIBLE);
			landscapePageIndicatorFrame.setVisibility(View.VISIBLE);
			landscapePageIndicator
					.setItemDrawable(R.drawable.landscape_pageindicators_selector);

			controlBar.setVisibility(View.GONE);
		} else {
			controlBar.setVisibility(View.VISIBLE);
			pageIndicator.setItemDrawable(R.drawable.pageindicators_selector);

			landscapeControlBar.setVisibility(View.INVISIBLE);
			landscapePageIndicatorFrame.setVisibility(View.GONE);
		}
	}

	/**
	 * True shows the delete image in place of the back button. In landscape only the landscape
	 * delete image toggles, and the portrait back frame stays GONE. In portrait the back frame and
	 * delete image swap, and the landscape indicator frame is removed.
	 */
	public void setTitleVisible(boolean falg) {
		boolean flag = MyApplication.getInstance().getAppHelper()
				.isLandscape();
		if (flag) {
			titleBackFrame.setVisibility(View.GONE);
			if (falg) {
				landscapeDeleteImage.setVisibility(View.VISIBLE);
			} else {
				landscapeDeleteImage.setVisibility(View.GONE);
			}
		} else {
			landscapePageIndicatorFrame.setVisibility(View.GONE);
			if (falg) {
				titleBackFrame.setVisibility(View.GONE);
				titleDeleteImage.setVisibility(View.VISIBLE);
			} else {
				titleBackFrame.setVisibility(View.VISIBLE);
				titleDeleteImage.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * setTitleVisible() decides by isLandscape() at the time of the call, not by the layout
	 * this method shows.
	 */
	public void showPortraitLayout() {
		int color = getContext().getResources().getColor(R.color.bg_common_color);
		playContainer.setBackgroundColor(color);
		landscapeTitleFrame.setVisibility(View.GONE);
		landscapeToolbarContainer.setVisibility(View.GONE);
		landscapeControlBar.setVisibility(View.GONE);
		// Respects hideTitle, so a title hidden at construction stays hidden after a switch back
		// to portrait.
		if (!hideTitle) {
			titleFrame.setVisibility(View.VISIBLE);
		}
		toolbarContainer.setVisibility(View.VISIBLE);
		controlBar.setVisibility(View.VISIBLE);
		setTitleVisible(false);
	}

	public void showLandscapeLayout() {
		titleFrame.setVisibility(View.GONE);
		toolbarContainer.setVisibility(View.GONE);
		controlBar.setVisibility(View.GONE);
		landscapeTitleFrame.setVisibility(View.VISIBLE);
		landscapeToolbarContainer.setVisibility(View.VISIBLE);
		// The landscape control bar starts GONE here; showLandscapeControls or
		// refreshControlVisibility brings it back.
		landscapeControlBar.setVisibility(View.GONE);
		setTitleVisible(false);
	}

	/**
	 * Marks the split button for the current pageMode on the current orientation's bar only.
	 * Values outside 1 to 4 leave every button as it was.
	 */
	public void selectWindowModeView() {
		boolean flag = MyApplication.getInstance().getAppHelper()
				.isLandscape();
		if (flag) {
			switch (pageMode) {
			case 1:
				selectLandscapePageOne();
				break;
			case 2:
				selectLandscapePageFour();
				break;
			case 3:
				selectLandscapePageNine();
				break;
			case 4:
				selectLandscapePageSixteen();
				break;
			}
		} else {
			switch (pageMode) {
			case 1:
				selectPortraitPageOne();
				break;
			case 2:
				selectPortraitPageFour();
				break;
			case 3:
				selectPortraitPageNine();
				break;
			case 4:
				selectPortraitPageSixteen();
				break;
			}
		}
	}

	/**
	 * Every view lookup in the panel goes through the parent fragment, and the init methods cast
	 * the results straight to their widget types.
	 */
	public View findView(int arg0) {
		return parent.findChildView(arg0);
	}

	public Context getContext() {
		return parent.getActivity();
	}

	/**
	 * Only stores the mode; nothing is re-marked until selectWindowModeView runs.
	 */
	public void setPageMode(int mode) {
		pageMode = mode;
	}

	public WindowGroup getWindowGroup() {
		return windowGroup;
	}

	/**
	 * These getters hand out the PTZ and quality frames found during construction, so callers can
	 * change them without their own lookups.
	 */
	public LinearLayout getLandscapeQualityFrame() {
		return landscapeQualityFrame;
	}

	public LinearLayout getLandscapePtzFrame() {
		return landscapePtzFrame;
	}

	public LinearLayout getPtzFrame() {
		return ptzFrame;
	}

	public RelativeLayout getPtzPopFrame() {
		return ptzPopFrame;
	}

	public LinearLayout getQualityFrame() {
		return qualityFrame;
	}

	public ImageView getLandscapeDeleteImage() {
		return landscapeDeleteImage;
	}

	public ImageView getDeleteImage() {
		return titleDeleteImage;
	}

	/**
	 * Each call asks the container for its toolbar; the container is assigned in
	 * initPortraitToolbar during construction.
	 */
	public Toolbar getPortraitToolbar() {
		return toolbarContainer.getToolbar();
	}

	public Toolbar getLandscapeToolbar() {
		return landscapeToolbarContainer.getToolbar();
	}

	/**
	 * The flag sets the visibility, and the local foreground, read from isLandscape(), picks which
	 * bar's split frame it applies to. The other bar's frame is left untouched.
	 */
	public void setSplitFrameVisible(boolean flag) {
		boolean foreground = MyApplication.getInstance().getAppHelper()
				.isLandscape();
		if (flag) {
			if (foreground) {
				landscapeSplitPageFrame.setVisibility(View.VISIBLE);
			} else {
				splitPageFrame.setVisibility(View.VISIBLE);
			}
		} else {
			if (foreground) {
				landscapeSplitPageFrame.setVisibility(View.GONE);
			} else {
				splitPageFrame.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onClick(View arg0) {
		// Portrait clicks arrive from the images and landscape clicks from the frames, matching
		// the listeners set in the init methods. A back click leaves pageMode unchanged.
		switch (arg0.getId()) {
		case R.id.title_back:
			parent.startTask();
			break;
		case R.id.liveview_page_one_img:
			pageMode = 1;
			selectPortraitPageOne();
			break;
		case R.id.liveview_page_four_img:
			pageMode = 2;
			selectPortraitPageFour();
			break;
		case R.id.liveview_page_nine_img:
			pageMode = 3;
			selectPortraitPageNine();
			break;
		case R.id.liveview_page_sixteen_img:
			pageMode = 4;
			selectPortraitPageSixteen();
			break;
		case R.id.landscape_page_one:
			pageMode = 1;
			selectLandscapePageOne();
			break;
		case R.id.landscape_page_four:
			pageMode = 2;
			selectLandscapePageFour();
			break;
		case R.id.landscape_page_nine:
			pageMode = 3;
			selectLandscapePageNine();
			break;
		case R.id.landscape_page_sixteen:
			pageMode = 4;
			selectLandscapePageSixteen();
			break;
		}

		// Only a change of mode reaches the window group. It remembers the previous mode,
		// switches, refreshes the split frame and moves to the page holding the selected window.
		// For example, selected index 10 with pageMode 2 gives 10 / 4 = 2, the third page.
		if (pageMode != windowGroup.getWindowMode()) {
			windowGroup.setLastWindowMode(windowGroup.getWindowMode());
			windowGroup.setWindowMode(pageMode);
			setSplitFrameVisible(parent.getWindowController().isSplitFrameVisible());
			// a page holds pageMode * pageMode windows
			int channelIndex = parent.getWindowController().getSelectedIndex()
					/ (pageMode * pageMode);
			parent.getWindowController().setCurrentPage(channelIndex);
		}
	}

	@Override
	public boolean onTouch(View arg0, MotionEvent arg1) {
		// Returning true consumes every touch on the three landscape overlays; any other view gets
		// false and keeps its normal handling.
		if (arg0 == landscapeTitleFrame || arg0 == landscapeToolbarContainer
				|| arg0 == landscapeControlBar) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Delegates to the parent's setWindowSelected, passing the flag and window unchanged.
	 */
	public void showPopupWindow(boolean flag, PlayWindow childWindow) {
		parent.setWindowSelected(flag, childWindow);
	}

	/**
	 * Pauses the parent's task when the panel is exited.
	 */
	public void onExit() {
		parent.pauseTask();
	}
	
	public TextView getTitleText() {
		return titleText;
	}

	public TextView getLandscapeTitleText() {
		return landscapeTitleText;
	}

	/**
	 * Only forwards the given play window to the parent's stopRecording.
	 */
	public void setPopupWindow(PlayWindow playWindow) {
		parent.stopRecording(playWindow);
		
	}
}
