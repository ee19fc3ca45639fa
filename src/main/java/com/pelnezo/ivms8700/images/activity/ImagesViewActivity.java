/*
 * Shows every picture and video gathered from the image manager's folders in a swipeable
 * full-screen pager, with a "n/total" title, a delete button guarded by a confirm dialog, and a
 * back button. Touches on the pager go through touchListener, which sends video pages to a
 * tap-only detector and image pages to the drag/double-tap and pinch detectors. It passes the
 * event on to the pager only when the zoomed image does not overflow both side edges. A background
 * PollTask, started in onStart and cancelled in onStop, ticks every 500 ms on the UI thread and
 * hides the bars once no touch has been seen for 10 seconds; dispatchTouchEvent resets that clock.
 * currentIndex, images, isScaling and isPageScrolling are shared by all these listeners.
 */
package com.pelnezo.ivms8700.images.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelnezo.ivms8700.R;
import com.pelnezo.ivms8700.application.MyApplication;
import com.pelnezo.ivms8700.base.BaseActivity;
import com.pelnezo.ivms8700.images.Callback;
import com.pelnezo.ivms8700.images.DialogFactory;
import com.pelnezo.ivms8700.images.ImageManager;
import com.pelnezo.ivms8700.images.ImagePagerAdapter;
import com.pelnezo.ivms8700.images.ImageViewPager;
import com.pelnezo.ivms8700.images.bean.Image;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

/**
 * 图片列表
 */
public class ImagesViewActivity extends BaseActivity implements View.OnClickListener {

    private ImageViewPager viewPager;
    private TextView titleView;
    private ImageButton backButton;
    private Button deleteButton;
    
    private RelativeLayout navigationBar;
    private LinearLayout toolbarLayout;
    private LinearLayout toolbarBlankLeft;
    private LinearLayout toolbarBlankRight;

    private ImagePagerAdapter adapter;
    /**
     * Index into images of the page on screen; onPageSelected keeps it in step, and the title,
     * delete and touch routing all read it.
     */
    private int currentIndex = 0;
    /**
     * The same list is passed to the adapter, so deleteCurrentImage removes from it and then
     * notifies the adapter.
     */
    private List<Image> images;

    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;
    /**
     * Used only on video pages, where just single taps are handled.
     */
    private GestureDetector videoGestureDetector;
    /**
     * Set at pinch start and cleared 300 ms after the pinch ends; while set, drags, double taps
     * and page turns are ignored.
     */
    private boolean isScaling = false;
    /**
     * True only while the pager is being dragged by the finger.
     */
    private boolean isPageScrolling = false;

    /* 状态栏、导航栏等显示的自动隐藏和定时轮询 */
    private boolean isBarsHidden = false;
    private long lastTouchTime;
    /**
     * Created in onStart and cancelled and nulled in onStop, so a new task runs for each visible
     * period.
     */
    private PollTask pollTask;

    private AlertDialog deleteDialog;
    /**
     * Full bar height read from the layout before any orientation change halves it; portrait
     * restores this value.
     */
    private int navigationBarHeight;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.images_view_activity);
        // Views must exist before initAdapter uses viewPager and titleView, and initListeners must
        // follow initAdapter because it registers on the adapter.
        initViews();
        
        initAdapter();

        initListeners();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Reapplied on every start so the flags, bar height and fit mode match the current
        // orientation.
        applyFullScreen();

        /* 自动隐藏控件的定时轮询 */
        recordTouchTime();
        pollTask = new PollTask();
        pollTask.execute(new Void[]{null, null, null});
    }

    @Override
    protected void onStop() {
        // cancel(false) does not interrupt the sleep; the loop sees the flag within about 500 ms
        // and exits without publishing again.
        pollTask.cancel(false);
        pollTask = null;
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Reapplies the landscape or portrait layout in place, without rebuilding the pager.
        applyFullScreen();
    }

    /**
     * 初始化控件
     */
    private void initViews() {
        viewPager = (ImageViewPager) findViewById(R.id.images_viewpager);
        titleView = (TextView) findViewById(R.id.image_view_title);
        backButton = (ImageButton) findViewById(R.id.image_view_back_btn);
        deleteButton = (Button) findViewById(R.id.image_view_delete_btn);
        
        navigationBar = (RelativeLayout) findViewById(R.id.image_navigationbar_layout);
        toolbarLayout = (LinearLayout) findViewById(R.id.image_view_toolbar_layout);
        toolbarBlankLeft = (LinearLayout) findViewById(R.id.image_view_toolbar_blank_layout_left);
        toolbarBlankRight = (LinearLayout) findViewById(R.id.image_view_toolbar_blank_layout_right);
        
        // Read here, before applyFullScreen changes it, so it is the full height.
        navigationBarHeight = ((RelativeLayout.LayoutParams) navigationBar.getLayoutParams()).height;
    }

    /**
     * 初始化监听器
     */
    private void initListeners() {
        viewPager.setOnPageChangeListener(pageListener);
        deleteButton.setOnClickListener(this);
        backButton.setOnClickListener(this);

        gestureDetector = new GestureDetector(this, new GestureListener());
        scaleDetector = new ScaleGestureDetector(this, new ScaleListener());
        videoGestureDetector = new GestureDetector(this, new TapListener());
        viewPager.setOnTouchListener(touchListener);

        adapter.setOnImageClickListener(new ImagePagerAdapter.OnImageClickListener() {

            @Override
            public void onImageClick(String filePath, int currentIndex) {
                openLocalPlayer(filePath, currentIndex);
            }
        });
    }
    
    /**
     * 全屏显示
     */
    private void applyFullScreen() {
        // Landscape goes full screen with half-height bar, hidden back button and INVISIBLE
        // spacers that still take space; portrait reverses each step and uses GONE spacers.
        if (MyApplication.getInstance().getAppHelper().isLandscape()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

            /* 最小化导航栏 */
            ((RelativeLayout.LayoutParams) navigationBar.getLayoutParams()).height = navigationBarHeight / 2;

            backButton.setVisibility(View.INVISIBLE);
            toolbarBlankLeft.setVisibility(View.INVISIBLE);
            toolbarBlankRight.setVisibility(View.INVISIBLE);

            adapter.setFitToScreen(true);

        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

            /* 导航栏最大化 */
            ((RelativeLayout.LayoutParams) navigationBar.getLayoutParams()).height = navigationBarHeight;

            backButton.setVisibility(View.VISIBLE);
            toolbarBlankLeft.setVisibility(View.GONE);
            toolbarBlankRight.setVisibility(View.GONE);

            adapter.setFitToScreen(false);
        }
    }
    
    /**
     * Opens the video player with a 1-based position and the total count, then finishes this
     * screen so it is not left behind the player.
     */
    private void openLocalPlayer(String sourcePath, int currentIndex) {
        Bundle bundle = new Bundle();
        bundle.putString("file_path", sourcePath);
        bundle.putInt("current_index", currentIndex + 1);
        bundle.putInt("all_count", images.size());

        Intent intent = new Intent(this, LocalPlayActivity.class);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        startActivity(intent);
        finish();
    }

    /**
     * 初始化适配器
     */
    private void initAdapter() {
        images = loadImages();
        // Holds the screen width in pixels, despite the name, and is passed as the adapter's last
        // argument.
        int screenOrientation = MyApplication.getInstance().getAppHelper().getWidthPixels();
        boolean fitToScreen = MyApplication.getInstance().getAppHelper().isLandscape();

        adapter = new ImagePagerAdapter(this, images, getResources().getColor(R.color.list_bg_white), fitToScreen, screenOrientation);
        viewPager.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        /* 设置当前图片 */
        int selectedIndex = this.getIntent().getExtras().getInt("current_image_index");
        if (selectedIndex < 0) {
            selectedIndex = 0;
        }
        viewPager.setCurrentItem(selectedIndex);
        currentIndex = selectedIndex;

        updateTitle();

        // Built once and reused; confirming deletes whatever page is current at that moment.
        deleteDialog = DialogFactory.create(this, new Callback() {

            @Override
            public void onDone() {
                deleteCurrentImage();
            }
        });
    }
    
    /**
     * 控件单击事件
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.image_view_back_btn:
            goBack();
            break;

        case R.id.image_view_delete_btn:
            deleteDialog.show();
            break;
        }
    }

    /**
     * 用户触摸事件
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Any touch anywhere on the screen resets the idle timer, even one consumed by a child
        // view, before normal dispatch.
        recordTouchTime();
        return super.dispatchTouchEvent(ev);
    }

    /**
     * 加载所有文件夹中的图片
     */
    public List<Image> loadImages() {
        // Images are concatenated folder by folder in the order the manager returns the names; an
        // empty folder set gives an empty list.
        List<Image> result = new ArrayList<Image>();
        Iterator<String> folderNames = ImageManager.getInstance().getFolderNames().iterator();
        while (folderNames.hasNext()) {
            result.addAll(ImageManager.getInstance().getImages(folderNames.next()));
        }

        return result;
    }

    /**
     * 返回
     */
    private void goBack() {
        finish();
    }

    /**
     * 删除图片
     */
    private void deleteCurrentImage() {
        // Guards against an empty list or an index outside it.
        if (currentIndex >= 0 && currentIndex < images.size()) {
            Image image = images.get(currentIndex);
            images.remove(image);
            ImageManager.getInstance().deleteImage(image);

            // After removal, the pager is refreshed; if nothing is left, the screen closes.
            if (!images.isEmpty()) {
                adapter.notifyDataSetChanged();
                updateTitle();
            } else {
                adapter.notifyDataSetChanged();
                finish();
            }
        }
    }

    /**
     * 更新当前图片的页码
     */
    private void updateTitle() {
        // For example, index 2 of 5 images shows "3/5".
        String title = String.format("%d/%d", currentIndex + 1, images.size());
        titleView.setText(title);
    }

    /**
     * 获取当前所在图片的可触摸控件
     */
    private ImageViewTouch getCurrentTouchView() {
        // Callers treat a null result as no view to act on and return early.
        return adapter.getTouchView(currentIndex);
    }

    /**
     * 显示顶部和底部控件
     */
    private void showBars() {
        navigationBar.setVisibility(View.VISIBLE);
        toolbarLayout.setVisibility(View.VISIBLE);
        isBarsHidden = false;
        // Visible bars use a white page background; hidden bars use black.
        adapter.setItemBackgroundColor(getResources().getColor(R.color.list_bg_white));
    }

    /**
     * 隐藏顶部和底部空间
     */
    private void hideBars() {
        navigationBar.setVisibility(View.GONE);
        toolbarLayout.setVisibility(View.GONE);
        isBarsHidden = true;
        adapter.setItemBackgroundColor(getResources().getColor(R.color.black));
    }

    /**
     * 触摸事件切换顶部和底部栏的显示
     */
    private void toggleBars() {
        if (!isBarsHidden) {
            hideBars();
        } else {
            showBars();
        }
    }

    /**
     * 记录最后访问屏幕的时间
     */
    private void recordTouchTime() {
        lastTouchTime = Calendar.getInstance().getTimeInMillis();
    }

    /**
     * 若超过一定时间没有触摸屏幕，则隐藏顶部和底部栏
     */
    private void hideBarsIfIdle() {
        // With 500 ms polling, the bars hide between 10 and about 10.5 seconds after the last
        // touch.
        if (!isBarsHidden && Calendar.getInstance().getTimeInMillis() - lastTouchTime >= 10000L) {
            hideBars();
        }
    }

    @SuppressWarnings("deprecation")
    private View.OnTouchListener touchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent ev) {
            // A video page only feeds the tap detector and returns false, so the pager handles its
            // own swipes there.
            Image image = images.get(currentIndex);
            if (Image.ImageType.VIDEO == image.getType()) {
                videoGestureDetector.onTouchEvent(ev);
                return false;
            }

            /* 当缩放或翻页时，暂不处理拖动事件 */
            if (!isScaling && !isPageScrolling) {
                gestureDetector.onTouchEvent(ev);
            }
            if (!isPageScrolling) {
                scaleDetector.onTouchEvent(ev);
            }

            ImageViewTouch touchView = getCurrentTouchView();
            if (touchView == null) {
                return true;
            }
            Bitmap bitmap = touchView.bitmapInfo.getBitmap();
            if (bitmap == null) {
                return true;
            }

            if (!isScaling) { // 当前图片正在缩放时，不处理手势
                Matrix m = touchView.getImageViewMatrix();
                RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
                m.mapRect(rect);

                // Example: a 1500 px wide image mapped to left -200, right 1300 on a 1080 px view
                // overflows both sides, so the finger pans the image instead of turning the page;
                // once an edge is reached the pager gets the events. The 0.1 margin absorbs float
                // rounding.
                if (rect.right > touchView.getWidth() + 0.1 && rect.left < -0.1) {
                    // 当前画面宽度超过屏幕宽度，则不让翻页
                } else {
                    try {
                        // Any exception from the pager's own handling is printed and swallowed, so
                        // the touch still counts as consumed.
                        viewPager.onTouchEvent(ev);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            return true;
        }
    };

    /**
     * 当前 viewpager 的滑动事件
     */
    private ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int pageIndex) {
            // The view is fetched before currentIndex moves on, then its own bitmap is set on it
            // again with the flag true.
            ImageViewTouch previousTouchView = adapter.getTouchView(currentIndex);
            currentIndex = pageIndex;
            updateTitle();

            if (previousTouchView != null) {
                previousTouchView.setBitmap(previousTouchView.bitmapInfo.getBitmap(), true);
            }
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // Only an active finger drag blocks the gestures; settling and idle both clear the
            // flag, so zoom and pan work again as soon as the finger lifts.
            if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                /* 正在拖动页面 */
                isPageScrolling = true;

            } else if (state == ViewPager.SCROLL_STATE_SETTLING) {
                /* 页面释放，即将显示 */
                isPageScrolling = false;

            } else {
                /* 页面空闲状态 */
                isPageScrolling = false;
            }
        }
    };

    /**
     * 轮询任务，计时
     */
    private class PollTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // Runs off the UI thread; publishProgress makes onProgressUpdate run on the UI thread,
            // where the bars may be changed.
            while (!this.isCancelled()) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    // do nothing
                }

                // Checked again after the sleep so no tick is published after cancellation.
                if (this.isCancelled()) {
                    break;
                }

                publishProgress();
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {

            /* 若一段时间没有触摸屏幕，则隐藏顶部和底部显示条 */
            hideBarsIfIdle();

        }
    };

    /**
     * 双击和手拖事件
     * 
     */
    private class GestureListener extends android.view.GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (!isScaling) { // 当前图片正在缩放时，不处理手势
                ImageViewTouch touchView = getCurrentTouchView();
                if (touchView == null) {
                    return true;
                }

                // onScroll reports distance as previous minus current position, so the sign is
                // flipped to move the image with the finger.
                touchView.translateAndRefresh(-distanceX, -distanceY);
                touchView.centerImage(true, true);
            }

            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return super.onSingleTapUp(e);
        }

        /**
         * Fires only after the double-tap timeout passes, so a double tap does not also toggle the
         * bars.
         */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            /* 更改背景色 */
            toggleBars();

            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            ImageViewTouch touchView = getCurrentTouchView();
            if (touchView == null) {
                return true;
            }

            // An image shrunk below 1.0 to fit toggles between 1.0 and 3x at the tap point.
            // Otherwise it toggles around the min/max midpoint: with min 1 and max 4 the midpoint
            // is 2.5, so scale 3 zooms to 1 and scale 2 zooms to 4.
            if (touchView.baseScale < 1.0f) {
                if (touchView.getScale() > 2.0f) {
                    touchView.zoomTo(1.0f);
                } else {
                    touchView.zoomAndCenter(3.0f, e.getX(), e.getY());
                }
            } else {
                if (touchView.getScale() > (touchView.minScale + touchView.maxScale) / 2.0f) {
                    touchView.zoomTo(touchView.minScale);
                } else {
                    touchView.zoomAndCenter(touchView.maxScale, e.getX(), e.getY());
                }
            }

            return true;
        }
    }

    /**
     * 视频页的单击事件
     * 
     */
    private class TapListener extends android.view.GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            /* 更改背景色 */
            toggleBars();

            return true;
        }
    }

    /**
     * 双指缩放事件
     * 
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        /**
         * These hold the last target scale and focus from onScale; onScaleEnd uses them because
         * the detector gives no final values there.
         */
        private float scaleValue; // 缩放值
        private float focusX; // 缩放中心X
        private float focusY; // 缩放中心Y

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            isScaling = true;
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            ImageViewTouch touchView = getCurrentTouchView();
            if (touchView == null) {
                return;
            }

            // Example: a pinch ending at 2.0 is set to 1.5; one ending at 0.3 animates from 0.3 to
            // minScale, then scaleValue is set to 0.5 without a refresh; 0.8 is applied as is.
            if (scaleValue > 1.5) {// 当放大倍数大于1.5时，直接移动到最大倍数1.5
                scaleValue = (float) 1.5;
                touchView.scaleWithoutRefresh(scaleValue, focusX, focusY);
            } else if (scaleValue < 0.5) {// 当缩小倍数小于0.5时，先动画回弹，再设为0.5
                touchView.animateScale(scaleValue, touchView.minScale, focusX, focusY);
                scaleValue = (float) 0.5;
                touchView.scaleWithoutRefresh(scaleValue, focusX, focusY);
            } else {// 其他情况，直接移动到该缩放倍数
                touchView.scaleTo(scaleValue, focusX, focusY);
            }

            touchView.centerImage(true, true);
            // The delay keeps isScaling set while the second finger lifts, so the tail of the
            // pinch is not read as a drag or a page turn.
            touchView.postDelayed(new Runnable() {

                @Override
                public void run() {
                    isScaling = false;
                }
            }, 300);
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float dfocusX = detector.getFocusX();
            float dfocusY = detector.getFocusY();
            ImageViewTouch touchView = getCurrentTouchView();
            if (touchView == null) {
                return true;
            }

            float oldScale = touchView.getScale();
            // The factor is relative to the previous scale event, so it multiplies the view's
            // current scale; for example 2.0 × 1.1 gives 2.2.
            scaleValue = oldScale * detector.getScaleFactor();

            this.focusX = dfocusX;
            this.focusY = dfocusY;

            // The scale is applied live only while the gesture is still in progress.
            if (detector.isInProgress()) {
                touchView.scaleTo(scaleValue, dfocusX, dfocusY);
            }

            return true;
        }

    }

}
