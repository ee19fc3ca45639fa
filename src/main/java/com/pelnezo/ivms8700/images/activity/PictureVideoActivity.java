/*
 * Lists stored images grouped under the group names ImageManager returns, in an ExpandableListView
 * whose groups stay expanded. Outside edit mode a thumbnail tap opens ImagesViewActivity at that
 * image's position counted across all groups. In edit mode taps toggle selection, the title shows
 * the selected count, and delete opens a dialog whose completion reloads everything. Each onStart
 * runs LoadImagesTask, which calls deleteSelected off the UI thread and then refreshes the list;
 * the groups list itself is rebuilt only on the UI thread.
 */
package com.pelnezo.ivms8700.images.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnezo.ivms8700.R;
import com.pelnezo.ivms8700.application.MyApplication;
import com.pelnezo.ivms8700.base.BaseActivity;
import com.pelnezo.ivms8700.images.Callback;
import com.pelnezo.ivms8700.images.DialogFactory;
import com.pelnezo.ivms8700.images.ImageExpandableAdapter;
import com.pelnezo.ivms8700.images.ImageLoader2;
import com.pelnezo.ivms8700.images.ImageManager;
import com.pelnezo.ivms8700.images.bean.Image;
import com.pelnezo.ivms8700.images.bean.ImagesGroup;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class PictureVideoActivity extends BaseActivity implements View.OnClickListener {

    private TextView emptyTextView;
    private LinearLayout toolbarLayout;
    private Button deleteButton;
    private View footerView;
    private ExpandableListView groupListView;

    private AlertDialog deleteDialog;
    private ImageExpandableAdapter adapter;

    /**
     * The list handed to the adapter; it is final, so loadGroups clears and refills it in place.
     */
    private final ArrayList<ImagesGroup> groups = new ArrayList<ImagesGroup>();
    private ImageManager imageManager;

    private boolean editMode;
    /**
     * Images chosen in edit mode; each also carries its own selected flag, and refreshSelection
     * swaps the entries for fresh instances from ImageManager.
     */
    private List<Image> selectedImages = new LinkedList<Image>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.images_video_activity);

        initTitleBar();

        initViews();

        imageManager = ImageManager.getInstance();

        editMode = false;

        MyApplication.getInstance().getAppHelper().refreshMetrics();
    }

    /**
     * 初始化标题栏
     */
    private void initTitleBar() {
        mTitle = (TextView) findViewById(R.id.title_title);
        mTitle.setText(R.string.tx_img_manage);
        mBack = findViewById(R.id.title_back);
        mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mRightImg = (ImageView) findViewById(R.id.title_ic_right);
        mRightImg.setImageResource(R.drawable.device_edit_s);
        findViewById(R.id.title_operation).setOnClickListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs on every start, so the list is rebuilt on first show and again after returning from
        // another screen.
        new LoadImagesTask().execute(null, null, null);
    }

    /**
     * Clears the selected flags on any chosen images and empties ImageLoader2's cache.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        clearSelection();
        ImageLoader2.getInstance().clearCache();
    }

    private void initViews() {

        groupListView = (ExpandableListView) findViewById(R.id.images_listview);

        // Inflated with no parent and shown, at zero padding, only in edit mode alongside the
        // toolbar.
        footerView = LayoutInflater.from(this).inflate(R.layout.images_list_footer_view, null);

        groupListView.addFooterView(footerView);

        toolbarLayout = (LinearLayout) findViewById(R.id.images_toolbar_layout);
        deleteButton = (Button) findViewById(R.id.images_manager_delete_btn);
        deleteButton.setOnClickListener(this);
        deleteDialog = DialogFactory.createDeleteDialog(this,new Callback() {

            @Override
            public void onDone() {
                reloadImages();
            }
        });

        emptyTextView = (TextView) findViewById(R.id.images_no_images_textview);

        adapter = new ImageExpandableAdapter(this, groups);
        groupListView.setAdapter(adapter);

        /*拦截分组点击，分组保持展开*/
        groupListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            @Override
            public boolean onGroupClick(ExpandableListView parent, View v,
                    int groupPosition, long id) {
                return true;
            }
        });

        adapter.setSelectListener(new ImageExpandableAdapter.OnThumbnailSelectListener() {

            @Override
            public void onThumbnailSelected(int groupPosition, int childPosition, ImageView ivSelect) {
                onImageClick(groupPosition, childPosition, ivSelect);
            }
        });

        toolbarLayout.setVisibility(View.GONE);
        footerView.setVisibility(View.GONE);
        // A negative top padding equal to the toolbar height pulls the hidden footer up so it
        // takes no room.
        footerView.setPadding(0, -(int)getResources().getDimension(R.dimen.images_toolbar_height), 0, 0);
        setDeleteEnabled(false);
    }

    /**
     * Called when the delete dialog completes. It reloads the manager, drops the selection list,
     * rebuilds groups, redraws, and resets the title count to 0. If no group is left, it flips
     * edit mode and shows the empty message.
     */
    private void reloadImages() {
        imageManager.reload();
        selectedImages.clear();

        // Called on the UI thread here, so runOnUiThread runs the rebuild inline and groups is
        // filled before notifyDataSetChanged.
        loadGroups();
        adapter.notifyDataSetChanged();
        setTitleCount(true, 0);

        if (groups.isEmpty()) {
            toggleEditMode();
            emptyTextView.setVisibility(View.VISIBLE);
        }
        setDeleteEnabled(selectedImages.size() > 0);
    }

    /**
     * Called from a background thread, the rebuild is posted to the UI thread instead of running
     * at once.
     */
    private void loadGroups() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                groups.clear();

                List<String> groupNames = imageManager.getGroupNames();

                // With no group names the list is left empty.
                if (groupNames == null || groupNames.isEmpty()) {
                    return;
                }

                // Groups whose image list is null or empty are skipped, so every group shown holds
                // at least one image.
                for (String group : groupNames) {
                    List<Image> images = imageManager.getImages(group);

                    if (images == null || images.isEmpty()) {
                        continue;
                    }

                    ImagesGroup imageGroup = new ImagesGroup(group, images);
                    groups.add(imageGroup);
                }
            }
        });
    }

    /**
     * 设置标题个数
     */
    public void setTitleCount(boolean isEdit, int count) {
        // With isEdit the count is appended, so 3 gives the title text followed by "(3)";
        // otherwise the plain title is shown.
        String title = getResources().getString(R.string.tx_img_manage);
        if (isEdit) {
            String str = title + "(" + count + ")";
            mTitle.setText(str);
        } else {
            mTitle.setText(title);
        }
    }

    /**
     * Entering shows "(0)", the cancel icon, the toolbar and the footer. Leaving clears all
     * selections, redraws, restores the title and icon, hides the toolbar, collapses the footer
     * and disables delete.
     */
    private void toggleEditMode() {
        if (editMode == false) {
            editMode = true;

            setTitleCount(true, 0);
            mRightImg.setImageResource(R.drawable.images_cancel_btn_selector);

            toolbarLayout.setVisibility(View.VISIBLE);
            footerView.setVisibility(View.VISIBLE);
            footerView.setPadding(0, 0, 0, 0);
        } else {
            clearSelection();
            adapter.notifyDataSetChanged();

            setTitleCount(false, 0);

            mRightImg.setImageResource(R.drawable.images_edit_btn_selector);

            toolbarLayout.setVisibility(View.GONE);

            footerView.setVisibility(View.GONE);
            // Collapses the footer by its current measured height.
            footerView.setPadding(0, -footerView.getHeight(), 0, 0);
            setDeleteEnabled(false);

            editMode = false;
        }
    }

    private void clearSelection() {
        if (!selectedImages.isEmpty()) {
            for (Image image : selectedImages) {
                image.setSelected(false);
            }
            selectedImages.clear();
        }
    }

    public boolean isEditMode() {
        return editMode;
    }

    private void setDeleteEnabled(boolean enabled) {
        deleteButton.setEnabled(enabled);
    }

    private void showDeleteDialog() {
        deleteDialog.show();
    }

    /**
     * In edit mode it toggles the image's flag, its membership in selectedImages and its check
     * mark, and keeps delete enabled only while at least one image is selected.
     */
    private void onImageClick(int groupPositionInner, int chlidPositionInner, ImageView ivSelect) {
        ImagesGroup group = groups.get(groupPositionInner);
        if (isEditMode()) {
            Image image = (Image) group.getThumbnailList().get(chlidPositionInner);
            if (!image.isSelected()) {
                image.setSelected(true);
                selectedImages.add(image);
                ivSelect.setVisibility(View.VISIBLE);
            } else {
                image.setSelected(false);
                selectedImages.remove(image);
                ivSelect.setVisibility(View.GONE);
            }

            setDeleteEnabled(selectedImages.size() > 0);
            setTitleCount(true, selectedImages.size());
        } else {
            int imageIndex = 0;
            int groupIndex = 0;
            // Flattens the position across groups: with group sizes 4 and 3, group 1 child 2 gives
            // 4 + 2 = 6.
            while (groupIndex < groupPositionInner) {
                imageIndex += (groups.get(groupIndex)).getGroupSize();
                groupIndex += 1;
            }
            imageIndex += chlidPositionInner;

            Bundle b = new Bundle();
            b.putInt("current_image_index", imageIndex);
            Intent intent = new Intent(PictureVideoActivity.this, ImagesViewActivity.class);
            intent.putExtras(b);
            startActivity(intent);

        }
    }

    /**
     * Runs in LoadImagesTask's background thread. ImageManager.deleteImages runs there, while the
     * selection refresh and group rebuild are posted to the UI thread; the result is always true.
     */
    private boolean deleteSelected() {
        imageManager.deleteImages();

        refreshSelection();

        loadGroups();

        return true;
    }

    /**
     * Looks up each selected image again by date and name, keeping only those still found and
     * marking the returned instances selected, so the selection follows ImageManager's current
     * objects.
     */
    private void refreshSelection() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (!selectedImages.isEmpty()) {
                    List<Image> temp = new LinkedList<Image>();
                    for (Image image : selectedImages) {
                        // A null result drops the image from the selection.
                        image = imageManager.findImage(image.getDate(), image.getName());
                        if (image != null) {
                            image.setSelected(true);
                            temp.add(image);
                        }
                    }
                    selectedImages = temp;
                }
            }
        });
    }

    /**
     * Result is cast to Boolean.
     */
    private class LoadImagesTask extends AsyncTask<Object, Object, Object> {

        @Override
        protected Object doInBackground(Object... params) {
            return deleteSelected();
        }

        /**
         * A true result toggles the empty message by whether any group exists, redraws and expands
         * every group; a null or false result only shows the empty message.
         */
        @Override
        protected void onPostExecute(Object result) {

            boolean handled = false;

            if (result != null) {
                handled = (Boolean) result;
            }

            if (handled) {
                if (groups.isEmpty()) {
                    emptyTextView.setVisibility(View.VISIBLE);
                } else {
                    emptyTextView.setVisibility(View.INVISIBLE);
                }

                adapter.notifyDataSetChanged();
                for (int i = 0; i < adapter.getGroupCount(); i++) {
                    groupListView.expandGroup(i);
                }
            } else {
                emptyTextView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Delete opens the confirmation dialog; the title's right-hand operation switches edit mode on
     * or off.
     */
    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.images_manager_delete_btn:
                showDeleteDialog();
                break;
            case R.id.title_operation:
                toggleEditMode();
                break;
            default:break;
        }
    }

}
