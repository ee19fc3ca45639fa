/*
 * Hosts the alarm module: a slide-down pop layout holding AlarmResourceFragment for picking a
 * resource, a horizontal bar of navigation titles, and a content area. When the resource fragment
 * reports a selection through areaSelectCallback, the activity puts the names in the bar, swaps
 * the content fragment by node type and remembers the node. The pop layout toggles on a tap of the
 * bar once dataLoaded is true, or by itself when the selection is the last level.
 * AreaSelectListener lets a content fragment's area list drive selection back in the resource
 * fragment.
 */
package com.pelnezo.ivms8700.alarm;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.pelnezo.ivms8700.R;
import com.pelnezo.ivms8700.alarm.navigator.NavDividerDecoration;
import com.pelnezo.ivms8700.alarm.navigator.NavigatorAdapter;
import com.pelnezo.ivms8700.base.BaseFragmentActivity;
import com.pelnezo.ivms8700.resource.bean.SubResourceNodeBean;
import com.treeview.model.TreeNode;

import java.util.ArrayList;

public class AlarmMainActivity extends BaseFragmentActivity
        implements View.OnClickListener {

    private static final String TAG = AlarmMainActivity.class.getSimpleName();

    private View popLayout;

    private RecyclerView navRecycler;

    private NavigatorAdapter navAdapter;

    private ImageView navArrow;

    private TreeNode selectedNode;

    private final NavAnimationListener navAnimationListener = new NavAnimationListener();

    private final DecelerateInterpolator interpolator = new DecelerateInterpolator();

    private ArrayList<String> navTitles = new ArrayList<>();

    private boolean dataLoaded = false;

    /**
     * Runs after each slide so the final position holds in layout: a visible pop layout gets zero
     * margins, an invisible one a bottom margin of minus its own height. The cast needs the parent
     * to give margin-based layout params; clearAnimation and requestLayout then apply the new
     * margins.
     */
    private class NavAnimationListener implements Animation.AnimationListener {
        @Override
        public void onAnimationStart(Animation animation) {}

        @Override
        public void onAnimationEnd(Animation animation) {
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) popLayout.getLayoutParams();
            if (popLayout.getVisibility() == View.VISIBLE) {
                lp.setMargins(0, 0, 0, 0);
            } else if (View.INVISIBLE == popLayout.getVisibility()) {
                lp.setMargins(0, 0, 0, -popLayout.getHeight());
            }
            popLayout.clearAnimation();
            popLayout.requestLayout();
        }

        @Override
        public void onAnimationRepeat(Animation animation) {}
    }

    /**
     * Replaces the titles shown in the top navigation bar.
     *
     * @param navigationItems navigation strings
     */
    public void setNavigationItems(ArrayList<String> navigationItems) {
        // Clears and refills navTitles instead of replacing it, then notifies navAdapter; the
        // first call drops the choose_ctrl_area title added in initNavigation.
        navTitles.clear();
        navTitles.addAll(navigationItems);
        navAdapter.notifyDataSetChanged();
    }

    public interface AreaSelectListener {
        public void onAreaSelected(int index);
    }

    /**
     * Finds the resource fragment by its class-name tag, the same tag initAreaFragment uses when
     * adding it, and selects the child at the index; it does nothing if that fragment is absent.
     */
    private AreaSelectListener areaSelectListener = new AreaSelectListener() {

        @Override
        public void onAreaSelected(int index) {
            AlarmResourceFragment resourceFragment =
                    (AlarmResourceFragment) getSupportFragmentManager()
                            .findFragmentByTag(AlarmResourceFragment.class.getName());
            if (resourceFragment != null) {
                resourceFragment.selectChildAt(index);
            }
        }
    };

    public AreaSelectListener getAreaSelectListener() {
        return this.areaSelectListener;
    }

    /**
     * Applies a selection from the resource fragment: titles, content and selectedNode change only
     * when both the node and the names are non-null, while isLast alone closes the pop layout.
     * dataLoaded becomes true on any call, which unlocks toggling from the bar.
     */
    private AlarmResourceFragment.ResourceSelectListener areaSelectCallback =
            new AlarmResourceFragment.ResourceSelectListener() {

        @Override
        public void onResourceSelected(TreeNode selectedNode, ArrayList<String> resNames,
                                       boolean isLast) {
            if (selectedNode != null && resNames != null) {
                setNavigationItems(resNames);
                showContentFragment((SubResourceNodeBean) selectedNode.getValue());
                AlarmMainActivity.this.selectedNode = selectedNode;
            }
            if (isLast) {
                togglePopLayout();
            }
            dataLoaded = true;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_main);
        initTitleBar();
        initPopLayout();
        initAreaFragment();
    }

    private void initPopLayout() {
        initNavigation();
        popLayout = findViewById(R.id.layout_alarm_pop_res);
        // Posting defers showing the pop layout until the queued UI work runs, so it starts open
        // and the first toggle hides it.
        popLayout.post(new Runnable() {

            @Override
            public void run() {
                popLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    private void initNavigation() {
        navArrow = (ImageView) findViewById(R.id.view_top_navigation_arrow);
        findViewById(R.id.navigation_bar_mask).setOnClickListener(this);

        navRecycler = (RecyclerView) findViewById(R.id.view_top_navigation);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        navRecycler.setLayoutManager(linearLayoutManager);
        navRecycler.addItemDecoration(
                new NavDividerDecoration(this, R.drawable.ic_arrow_right, 0));
        navAdapter = new NavigatorAdapter(this);
        navTitles.add(getResources().getString(R.string.choose_ctrl_area));
        navAdapter.setItems(navTitles);
        navRecycler.setAdapter(navAdapter);
    }

    private void initAreaFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        AlarmResourceFragment fragment = new AlarmResourceFragment();
        fragment.setResourceListener(areaSelectCallback);
        transaction.replace(R.id.layout_alarm_pop_res, fragment,
                AlarmResourceFragment.class.getName());
        transaction.commit();
    }

    /**
     * Node type 1 gets AlarmCtrlCenterFragment and every other type gets AlarmDefenceFragment,
     * replacing whatever was in layout_alarm_content.
     */
    private void showContentFragment(SubResourceNodeBean selectedNode) {
        Fragment fragment;
        if (1 == selectedNode.getNodeType()) {
            fragment = AlarmCtrlCenterFragment.newInstance(selectedNode);
        } else {
            fragment = AlarmDefenceFragment.newInstance(selectedNode);
        }
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.replace(R.id.layout_alarm_content, fragment);
        transaction.commit();
    }

    private void initTitleBar() {
        initBaseView();
        backView.setOnClickListener(this);
        rightImageView.setVisibility(View.INVISIBLE);
        titleView.setText(R.string.home_model_name_alarm_8700);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_back:
                finish();
                break;
            case R.id.navigation_bar_mask:
                // The mask ignores taps until a selection has arrived or setDataLoaded(true) was
                // called.
                if (dataLoaded) {
                    togglePopLayout();
                }
            default:
                break;
        }
    }

    /**
     * Slides the pop layout in or out by its own height over 300 ms, choosing by visibility:
     * INVISIBLE opens it, VISIBLE closes it, and GONE does neither. The arrow icon flips with the
     * direction, and NavAnimationListener fixes the margins when the slide ends.
     */
    public void togglePopLayout() {
        if (View.INVISIBLE == popLayout.getVisibility()) {
            navArrow.setImageResource(R.drawable.ic_arrow_up);
            popLayout.setVisibility(View.VISIBLE);
            // Example: with a height of 400 px the panel starts 400 px above its place and
            // decelerates down to offset 0.
            TranslateAnimation animation = new TranslateAnimation(0, 0, -popLayout.getHeight(), 0);
            animation.setDuration(300);
            animation.setInterpolator(interpolator);
            animation.setAnimationListener(navAnimationListener);
            popLayout.startAnimation(animation);
        } else if (popLayout.getVisibility() == View.VISIBLE) {
            navArrow.setImageResource(R.drawable.ic_arrow_down);
            TranslateAnimation animation =
                    new TranslateAnimation(0, 0, 0, -popLayout.getHeight());
            animation.setDuration(300);
            animation.setInterpolator(interpolator);
            animation.setAnimationListener(navAnimationListener);
            popLayout.startAnimation(animation);
            // Set after the closing slide starts, so NavAnimationListener finds INVISIBLE when the
            // slide ends and applies the negative bottom margin.
            popLayout.setVisibility(View.INVISIBLE);
        }
        // After either direction the resource fragment is asked to select selectedNode with its
        // parents; selectedNode stays null until the first selection arrives.
        final FragmentManager fragmentManager = getSupportFragmentManager();
        AlarmResourceFragment resourceFragment =
                (AlarmResourceFragment) fragmentManager.findFragmentByTag(AlarmResourceFragment.class.getName());
        if (resourceFragment != null) {
            resourceFragment.selectNodeWithParents(selectedNode);
        }
    }

    /**
     * Lets other code set or clear the flag that gates toggling from the navigation bar.
     */
    public void setDataLoaded(boolean loaded) {
        this.dataLoaded = loaded;
    }
}
