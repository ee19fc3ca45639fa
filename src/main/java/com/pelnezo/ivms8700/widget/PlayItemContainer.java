/*
 * Builds its whole child tree in code once, in the constructor, and hands the pieces out through
 * getters so other code can show, hide and fill them. The only state it keeps itself is the
 * window's serial, its place and the channel flag. initView returns every piece to the empty look
 * and is also the last step of building. Direction and zoom feedback go through updateArrowState
 * and updateZoomState into the private ArrowView, which draws from its two fields.
 */
package com.pelnezo.ivms8700.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelnezo.ivms8700.R;

/**
 * One play window of a WindowGroup: a framed picture area (surface on its background, shutter
 * flash, record frame, PTZ arrows and overlay, progress, refresh and add buttons) above a caption.
 * Its serial orders it in the group (-1 hides it); screen, row and column say where it sits.
 */
public class PlayItemContainer extends LinearLayout {
	/**
	 * Screen-space direction of each arrow, with y growing downward; the entry at index i is arrow
	 * number i+1, so 0 stands for none. This is not the clockwise 0..7 index that PTZPopFrame
	 * reports.
	 */
	private static final int[][] ARROWS = { {0, -1}, {0, 1}, {-1, 0}, {1, 0}, {-1, -1}, {-1, 1}, {1, -1}, {1, 1} };

	private WindowLinearLayout windowLayout;
	private LinearLayout surfaceBackground;
	private CustomSurfaceView surfaceView;
	private ImageView flashImageView;
	private View recordFrame;
	private ArrowView arrowFrame;
	private PTZPopFrame ptzPopFrame;
	private ProgressBar progressBar;
	private ImageView refreshImageView;
	private ImageView addChannelImageView;
	private TextView windowInfoText;

	private int windowSerial = -1;
	private int screenIndex;
	private int rowIndex;
	private int columnIndex;
	/**
	 * Read back by both isOccupied and isActive, and cleared by initView.
	 */
	private boolean havePlayingChannel;

	public PlayItemContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		buildViews(context);
	}

	private void buildViews(Context context) {
		int space = getResources().getDimensionPixelSize(R.dimen.surface_container_space);
		windowLayout = new WindowLinearLayout(context);
		windowLayout.setOrientation(VERTICAL);
		// This padding is the gap round picture and caption; the record frame's stroke is twice as
		// wide.
		windowLayout.setPadding(space, space, space, space);
		// A LinearLayout skips its own onDraw unless told otherwise, so this makes sure the
		// layout's onDraw is called.
		windowLayout.setWillNotDraw(false);
		addView(windowLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		FrameLayout playFrame = new FrameLayout(context);
		playFrame.setId(R.id.window_playwindow_frame);
		// Height 0 with weight 1 gives the picture all the height left after the fixed-height
		// caption.
		windowLayout.addView(playFrame, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

		surfaceBackground = new LinearLayout(context);
		// Leaves a one-pixel rim of the unselected colour round the surface.
		surfaceBackground.setPadding(1, 1, 1, 1);
		surfaceBackground.setBackgroundColor(getResources().getColor(R.color.window_unselected_bg));
		// Children of playFrame stack in the order they are added: later ones draw over earlier
		// ones and are offered touches first. So the three buttons added last sit above the PTZ
		// overlay, which consumes every touch it gets while shown.
		playFrame.addView(surfaceBackground, matchFrame());
		surfaceView = new CustomSurfaceView(context);
		surfaceView.setId(R.id.window_surfaceview);
		// Invisible rather than gone, so it keeps its place in the layout.
		surfaceView.setVisibility(INVISIBLE);
		surfaceBackground.addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		flashImageView = new ImageView(context);
		flashImageView.setId(R.id.window_flash_imageview);
		flashImageView.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		flashImageView.setVisibility(INVISIBLE);
		playFrame.addView(flashImageView, matchFrame());

		GradientDrawable frame = new GradientDrawable();
		// Only a stroke is set, so the middle of the frame stays clear over the picture.
		frame.setStroke(space * 2, Color.RED);
		recordFrame = new View(context);
		recordFrame.setBackgroundDrawable(frame);
		recordFrame.setVisibility(GONE);
		playFrame.addView(recordFrame, matchFrame());

		arrowFrame = new ArrowView(context);
		arrowFrame.setVisibility(GONE);
		playFrame.addView(arrowFrame, matchFrame());
		ptzPopFrame = new PTZPopFrame(context);
		ptzPopFrame.setVisibility(GONE);
		playFrame.addView(ptzPopFrame, matchFrame());

		progressBar = new ProgressBar(context);
		playFrame.addView(progressBar, centered());
		refreshImageView = new ImageView(context);
		refreshImageView.setImageResource(android.R.drawable.ic_popup_sync);
		playFrame.addView(refreshImageView, centered());
		addChannelImageView = new ImageView(context);
		addChannelImageView.setImageResource(android.R.drawable.ic_input_add);
		playFrame.addView(addChannelImageView, centered());

		windowInfoText = new TextView(context);
		windowInfoText.setId(R.id.window_bottom_textview);
		windowInfoText.setSingleLine(true);
		windowInfoText.setGravity(Gravity.CENTER_VERTICAL);
		windowInfoText.setTextColor(Color.WHITE);
		windowInfoText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		windowInfoText.setBackgroundColor(getResources().getColor(R.color.window_tv_bg));
		windowLayout.addView(windowInfoText, new LayoutParams(LayoutParams.MATCH_PARENT,
				getResources().getDimensionPixelSize(R.dimen.window_text_height)));
		// Must come after every child exists, since it sets each of them.
		initView();
	}

	private static FrameLayout.LayoutParams matchFrame() {
		return new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}

	private static FrameLayout.LayoutParams centered() {
		return new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);
	}

	/**
	 * Back to an empty window: only the add button shows.
	 */
	public void initView() {
		surfaceView.setVisibility(INVISIBLE);
		flashImageView.setVisibility(INVISIBLE);
		recordFrame.setVisibility(GONE);
		arrowFrame.setVisibility(GONE);
		ptzPopFrame.setVisibility(GONE);
		progressBar.setVisibility(GONE);
		refreshImageView.setVisibility(GONE);
		addChannelImageView.setVisibility(VISIBLE);
		windowInfoText.setText("");
		havePlayingChannel = false;
	}

	public WindowLinearLayout getWindowLayout() {
		return windowLayout;
	}

	public View getWindowSurfaceViewBG() {
		return surfaceBackground;
	}

	public CustomSurfaceView getSurfaceView() {
		return surfaceView;
	}

	public ImageView getFlashImageView() {
		return flashImageView;
	}

	public View getAllArrowFrame() {
		return arrowFrame;
	}

	public PTZPopFrame getPTZPopFrame() {
		return ptzPopFrame;
	}

	public ProgressBar getProgressBar() {
		return progressBar;
	}

	public ImageView getRefreshImageView() {
		return refreshImageView;
	}

	public ImageView getAddChannelImageView() {
		return addChannelImageView;
	}

	public TextView getWindowInfoText() {
		return windowInfoText;
	}

	public int getWindowSerial() {
		return windowSerial;
	}

	public void setWindowSerial(int windowSerial) {
		this.windowSerial = windowSerial;
	}

	public int getScreenIndex() {
		return screenIndex;
	}

	public void setScreenIndex(int screenIndex) {
		this.screenIndex = screenIndex;
	}

	public int getRowIndex() {
		return rowIndex;
	}

	public void setRowIndex(int rowIndex) {
		this.rowIndex = rowIndex;
	}

	public int getColumnIndex() {
		return columnIndex;
	}

	public void setColumnIndex(int columnIndex) {
		this.columnIndex = columnIndex;
	}

	/**
	 * The cell of this window's screen, row and column; the group works it out again when it lays
	 * the window out, so this only asks for a new layout.
	 */
	public void setCGRect(Rect rect) {
		requestLayout();
	}

	/**
	 * Whether a channel is bound to this window (playing, starting or failed).
	 */
	public void setHavePlayingChannel(boolean havePlayingChannel) {
		this.havePlayingChannel = havePlayingChannel;
	}

	/**
	 * Returns the same flag as isActive; nothing here tells playing from starting or failed.
	 */
	public boolean isOccupied() {
		return havePlayingChannel;
	}

	public boolean isActive() {
		return havePlayingChannel;
	}

	public void setRecordFrameVisible(boolean visible) {
		recordFrame.setVisibility(visible ? VISIBLE : GONE);
	}

	/**
	 * Lights the arrow of a moving direction (1 up, 2 down, 3 left, 4 right, 5 up-left, 6
	 * down-left, 7 up-right, 8 down-right) until it stops.
	 */
	public void updateArrowState(boolean stop, int arrow) {
		// 0 matches no arrow number, so a stop dims all eight.
		arrowFrame.arrow = stop ? 0 : arrow;
		arrowFrame.invalidate();
	}

	/**
	 * Shows "+" while zooming in (11) and "-" while zooming out (12).
	 */
	public void updateZoomState(boolean stop, int command) {
		// Any value other than 11 or 12, including the 0 of a stop, draws no sign.
		arrowFrame.zoom = stop ? 0 : command;
		arrowFrame.invalidate();
	}

	/** Eight arrows at the edges of the picture and the zoom sign in its middle. */
	private static class ArrowView extends View {
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Path path = new Path();
		int arrow;
		int zoom;

		ArrowView(Context context) {
			super(context);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			float cx = getWidth() / 2f;
			float cy = getHeight() / 2f;
			// Arrow size is a twelfth of the shorter side: 240x180 gives 15, with its centre at
			// 120, 90.
			float size = Math.min(getWidth(), getHeight()) / 12f;
			for (int i = 0; i < ARROWS.length; i++) {
				float dx = ARROWS[i][0];
				float dy = ARROWS[i][1];
				// The tip sits half an arrow in from the edge along its direction: right gives x
				// 120 + 112.5 = 232.5, and diagonals point into the corners.
				float tipX = cx + dx * (cx - size / 2);
				float tipY = cy + dy * (cy - size / 2);
				// Normalising keeps diagonal arrows the same size as straight ones, whose entries
				// have length 1 against √2.
				float len = (float) Math.sqrt(dx * dx + dy * dy);
				float ux = dx / len;
				float uy = dy / len;
				path.reset();
				path.moveTo(tipX, tipY);
				// The base corners lie one size back from the tip and half a size to either side,
				// so each triangle is as long as it is wide.
				path.lineTo(tipX - ux * size - uy * size / 2, tipY - uy * size + ux * size / 2);
				path.lineTo(tipX - ux * size + uy * size / 2, tipY - uy * size - ux * size / 2);
				path.close();
				// The lit arrow is yellow and the others are white at half alpha.
				paint.setColor(arrow == i + 1 ? Color.YELLOW : 0x80FFFFFF);
				canvas.drawPath(path, paint);
			}
			if (zoom == 11 || zoom == 12) {
				paint.setColor(Color.YELLOW);
				// The bar is 2×size long and size/3 thick; zoom 11 adds an upright bar to make a
				// plus.
				canvas.drawRect(cx - size, cy - size / 6, cx + size, cy + size / 6, paint);
				if (zoom == 11) {
					canvas.drawRect(cx - size / 6, cy - size, cx + size / 6, cy + size, paint);
				}
			}
		}
	}
}
