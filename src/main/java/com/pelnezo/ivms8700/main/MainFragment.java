package com.pelnezo.ivms8700.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.framework.base.BaseFragment;
import com.framework.util.PresenterProxy;
import com.pelnezo.ivms8700.R;
import com.pelnezo.ivms8700.more.MoreActivity;

import java.util.ArrayList;
import java.util.List;

public class MainFragment extends BaseFragment implements
        MainContract.View2 {
    protected ViewPager viewPager;
    /**
     * 更多功能按钮
     */
    protected FrameLayout moreButton;
    /**
     * 底部指示点
     */
    private LinearLayout pointerGroup;

    /**
     * 主窗口presenter对象
     */
    private MainContract.Presenter presenter;
    /**
     * viewpager当前页码
     */
    private int currentPage = 0;

    /**
     * 每页模块的最多数
     */
    private int pageSize = 6;

    private List<GridView> pages;

    private List<ModelAdapter> adapters;

    public static MainFragment newInstance() {
        return new MainFragment();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_main;
    }

    @Override
    protected void initView(View view, Bundle savedInstanceState) {
        // The constructor calls setPresenter, so presenter is set before start() below.
        new MainPresenter(this);
        moreButton = (FrameLayout) view.findViewById(R.id.more_button);
        viewPager = (ViewPager) view.findViewById(R.id.viewpager);
        pointerGroup = (LinearLayout) view.findViewById(R.id.pointer_group);
        // Stays hidden unless showModels builds more than one page.
        pointerGroup.setVisibility(View.INVISIBLE);

        moreButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(context, MoreActivity.class));
            }
        });
        presenter.start();
    }

    @Override
    public void setPresenter(MainContract.Presenter presenter) {
        this.presenter = PresenterProxy.checkNotNull(presenter);
    }

    @Override
    public void showModels(final List<ModelItem> models) {
        // Example: 7 modules with pageSize 6 give ceil(7/6.0) = 2 pages. An empty list gives 0
        // pages and an empty pager.
        int pageNum = (int) Math.ceil(models.size() * 1.0 / pageSize);
        pages = new ArrayList<GridView>();
        adapters = new ArrayList<ModelAdapter>();

        for (int i = 0; i < pageNum; i++) {
            GridView grid = new GridView(context);
            grid.setNumColumns(3);
            grid.setGravity(Gravity.CENTER);
            // Every adapter gets the whole list plus its page index and shows only its own slice.
            ModelAdapter adapter = new ModelAdapter(context, models, i, pageSize);
            grid.setAdapter(adapter);
            pages.add(grid);
            adapters.add(adapter);
            // init page indicator
            View dot = new View(context);
            dot.setBackgroundResource(R.drawable.selector_dot_bg);
            dot.setEnabled(false);
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams((int) getResources()
                    .getDimension(R.dimen.main_viewpager_dot_size),
                    (int) getResources()
                            .getDimension(R.dimen.main_viewpager_dot_size));
            if (i == 1) {
                param.leftMargin = (int) getResources().getDimension(
                        R.dimen.main_viewpager_dot_gap);
            }
            dot.setLayoutParams(param);
            // Dots are added in page order, so child i of pointerGroup is the indicator for page
            // i.
            pointerGroup.addView(dot);

            grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    // Maps a cell on the shown page back to the full list. Example: page 1,
                    // position 2 with pageSize 6 is index 8. Depends on currentPage matching the
                    // page shown.
                    int index = currentPage * pageSize + position;
                    Intent intent = new Intent(context, models.get(index).getTarget());
                    startActivity(intent);
                }
            });
        }
        GridPagerAdapter mPagerAdapter = new GridPagerAdapter(pages);

        viewPager.setAdapter(mPagerAdapter);
        viewPager.addOnPageChangeListener(new PageChangeListener());
        // With a single page no dot is enabled and the indicator stays invisible.
        if (pageNum > 1) {
            // 设置指示器可见，设置初始位置
            pointerGroup.getChildAt(0).setEnabled(true);
            pointerGroup.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only page 0 is touched; its first cell is the message entry, which ModelManager always adds
     * first. Does nothing before showModels has run.
     */
    public void setUnreadDotVisibility(int visibility) {
        if (pageSize > 0 && pages != null && !pages.isEmpty()) {
            GridView message = pages.get(0);
            adapters.get(0).setDotVisibility(message, visibility);

        }
    }

    /**
     * viewpager的滑动监听器
     *
     */
    private class PageChangeListener implements ViewPager.OnPageChangeListener {
        // 设置前一个指示器的位置
        private int selectedDot = 0;

        @Override
        public void onPageScrollStateChanged(int arg0) {

        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
            // Set from scroll callbacks, which report the left-most visible page, not only from
            // onPageSelected.
            currentPage = arg0;
        }

        @Override
        public void onPageSelected(int arg0) {
            // The dot to clear is the other one of pages 0 and 1; the dot for arg0 is then
            // enabled.
            if (arg0 == 0) {
                selectedDot = 1;
            } else {
                selectedDot = 0;
            }
            pointerGroup.getChildAt(selectedDot).setEnabled(false);
            pointerGroup.getChildAt(arg0).setEnabled(true);
        }
    }

}
