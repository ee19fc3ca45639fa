/*
 * Feeds an ExpandableListView in which each group is one ImagesGroup, headed by its date text and
 * thumbnail count. Each child row is a grid that shows one fixed-size slice of that group's
 * thumbnail list. getChildView cuts the slice, hands it to a ThumbnailAdapter and wires the grid's
 * clicks. A tap records the thumbnail's index within the whole group and reports it to the
 * listener. That recorded selection is what getImage, getChild and getChildId later return.
 */
package com.pelnezo.ivms8700.images;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnezo.ivms8700.R;
import com.pelnezo.ivms8700.application.MyApplication;
import com.pelnezo.ivms8700.images.bean.Image;
import com.pelnezo.ivms8700.images.bean.ImagesGroup;

import java.util.List;

public class ImageExpandableAdapter extends BaseExpandableListAdapter {

    private static final int columnsCount;
    private static final int thumbsPerRow;

    static {
        // Counts how many squares a quarter of the screen width wide fit into the screen height,
        // then sizes each slice as that count plus five, times four. For a 1080 x 1920 screen,
        // 1080 / 4 = 270 and 1920 / 270 = 7, so thumbsPerRow = (7 + 5) * 4 = 48. Both values are
        // computed once, when the class loads, from MyApplication's helper.
        columnsCount = MyApplication.getInstance().getAppHelper().getHeightPixels() / (MyApplication.getInstance().getAppHelper().getWidthPixels() / 4);
        thumbsPerRow = (columnsCount + 5) * 4;
    }

    private Activity activity;
    private List<ImagesGroup> groups;
    private LayoutInflater inflater;
    /**
     * Scratch values shared across getChildView calls. Each call copies its startIndex into the
     * row's holder, so click handling does not depend on later calls.
     */
    private int startIndex = 0;
    private int endIndex = 0;
    private int selectedIndex = 0;
    /**
     * -1 means nothing has been selected yet, so getImage falls back to index 0 of every group.
     */
    private int selectedGroup = -1;
    private OnThumbnailSelectListener selectListener;

    public ImageExpandableAdapter(Activity activity, List<ImagesGroup> groups) {
        this.activity = activity;
        this.groups = groups;
        this.inflater = this.activity.getLayoutInflater();
    }

    public void setSelectListener(OnThumbnailSelectListener selectListener) {
        this.selectListener = selectListener;
    }

    /**
     * childPosition is not used. Returns the group's last selected thumbnail, or its first when
     * the selection is in another group or selectedIndex is past the end. The group must not be empty.
     */
    public Image getImage(int groupPosition, int childPosition) {
        if (groupPosition == selectedGroup && selectedIndex < groups.get(groupPosition).getThumbnailList().size()) {
            return (Image) groups.get(groupPosition).getThumbnailList().get(selectedIndex);
        } else {
            return (Image) groups.get(groupPosition).getThumbnailList().get(0);
        }
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return getImage(groupPosition, childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Mirrors getImage: the id is the selected index inside the group, otherwise 0. Ids
        // therefore change with the selection, which matches hasStableIds returning false.
        if (groupPosition == selectedGroup && selectedIndex < groups.get(groupPosition).getThumbnailList().size()) {
            return selectedIndex;
        }
        return 0;
    }

    @Override
    public View getChildView(final int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ChildViewHolder viewHolder = null;
        if (convertView == null) {
            viewHolder = new ChildViewHolder();
            convertView = inflater.inflate(R.layout.images_listview_thumbnail_layout, null);
            viewHolder.gridView = (ImagesGridView) convertView.findViewById(R.id.images_listview_image_gridview);
            // Slice bounds for this child: child n covers [n * thumbsPerRow, (n + 1) *
            // thumbsPerRow), clamped to the list size. With 48 per slice and 100 thumbnails, child
            // 2 gets indices 96 to 99.
            startIndex = thumbsPerRow * childPosition;
            endIndex = startIndex + thumbsPerRow;
            if (groups.get(groupPosition).getThumbnailList().size() < endIndex) {
                endIndex = groups.get(groupPosition).getThumbnailList().size();
            }
            viewHolder.adapter = new ThumbnailAdapter(activity, groups.get(groupPosition).getThumbnailList().subList(startIndex, endIndex));
            viewHolder.gridView.setAdapter(viewHolder.adapter);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ChildViewHolder) convertView.getTag();
            // A recycled row restarts at 0 when the whole group fits in one slice, because such a
            // group has only one child.
            if (groups.get(groupPosition).getThumbnailList().size() < thumbsPerRow) {
                startIndex = 0;
            } else {
                startIndex = thumbsPerRow * childPosition;
            }
            endIndex = startIndex + thumbsPerRow;
            if (groups.get(groupPosition).getThumbnailList().size() < endIndex) {
                endIndex = groups.get(groupPosition).getThumbnailList().size();
            }
            // Reuses the holder's existing ThumbnailAdapter with the new sublist instead of
            // creating a grid adapter on every bind.
            viewHolder.adapter.setItems(groups.get(groupPosition).getThumbnailList().subList(startIndex, endIndex));
        }
        // The holder keeps the group and slice start that the click listener below reads when a
        // thumbnail is tapped.
        viewHolder.groupPosition = groupPosition;
        viewHolder.startIndex = startIndex;

        final ChildViewHolder childViewHolder = viewHolder;
        viewHolder.gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Turns the grid position into an index within the whole group: tapping position 5
                // in a slice that starts at 48 selects thumbnail 53.
                selectedIndex = (childViewHolder.startIndex + position);
                selectedGroup = childViewHolder.groupPosition;
                if (selectListener != null) {
                    ImageView bgView = (ImageView) view.findViewById(R.id.img_images_thumbnail_item_selected_bg);
                    selectListener.onThumbnailSelected(childViewHolder.groupPosition, childViewHolder.startIndex + position, bgView);
                }
            }
        });
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Integer division plus one slice. 100 thumbnails give 100 / 48 + 1 = 3 children, and an
        // exact multiple such as 96 also gives 3, the last of which is an empty slice.
        return groups.get(groupPosition).getThumbnailList().size() / thumbsPerRow + 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        GroupViewHolder viewHolder = null;
        if (convertView == null) {
            viewHolder = new GroupViewHolder();
            convertView = inflater.inflate(R.layout.images_listview_date_info_layout, null);
            viewHolder.dateText = (TextView) convertView.findViewById(R.id.images_date_textview);
            convertView.setTag(viewHolder);
        } else {

            viewHolder = (GroupViewHolder) convertView.getTag();
        }
        String dateText = groups.get(groupPosition).getDateInfo() + "(" + groups.get(groupPosition).getGroupSize() + ")";
        viewHolder.dateText.setText(dateText);
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    public class ChildViewHolder {
        public int startIndex;
        public int groupPosition;
        public ImagesGridView gridView;
        public ThumbnailAdapter adapter;
    }

    public class GroupViewHolder {
        public TextView dateText;
    }

    public interface OnThumbnailSelectListener {
        public void onThumbnailSelected(int groupPosition, int childPosition, ImageView overlayView);
    }
}
