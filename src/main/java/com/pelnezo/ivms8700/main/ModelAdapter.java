package com.pelnezo.ivms8700.main;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnezo.ivms8700.R;

import java.util.List;

public class ModelAdapter extends BaseAdapter {
    private LayoutInflater inflater;

    private List<ModelItem> models;

    /**
     * 当前适配器所对应的页码
     */
    private int pageIndex;

    /**
     * 每页模块的最多数
     */
    private int pageSize;

    public ModelAdapter(Context ctx, List<ModelItem> models, int pageIndex,
                        int pageSize) {
        inflater = LayoutInflater.from(ctx);
        this.models = models;
        this.pageIndex = pageIndex;
        this.pageSize = pageSize;
    }

    @Override
    public int getCount() {
        // Full pages return pageSize and the last page returns the remainder. Example: with 8
        // models and pageSize 6, page 0 gives 6 and page 1 gives 8 - 6 = 2. With exactly 6 models,
        // page 0 gives 6 through the second branch.
        return models.size() > (pageIndex + 1) * pageSize ? pageSize
                : (models.size() - pageIndex * pageSize);
    }

    @Override
    public Object getItem(int position) {
        return models.get(pageIndex * pageSize + position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the index in the whole list, not the position on the page.
        return pageIndex * pageSize + position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_model, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.label = (TextView) convertView
                    .findViewById(R.id.model_text);
            viewHolder.icon = (ImageView) convertView
                    .findViewById(R.id.model_image);
            viewHolder.dot = convertView.findViewById(R.id.msg_dot_image);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Same page-to-list mapping as getItem. Every bind hides the dot, so a redraw clears any
        // dot set through setDotVisibility.
        int index = position + pageIndex * pageSize;
        viewHolder.label
                .setText(TextUtils.isEmpty(models.get(index).getName()) ? " "
                        : models.get(index).getName());
        viewHolder.icon.setImageResource(models.get(index).getImgResId());
        // 未读消息提示点默认隐藏
        viewHolder.dot.setVisibility(View.GONE);
        return convertView;
    }

    /**
     * 更新未读消息View显示状态
     */
    public void setDotVisibility(GridView gView, int visiblity) {
        // 只针对消息的更新
        if (gView != null) {
            // Uses the grid's first child, which is the message tile on page 0. Before layout
            // there is no child and nothing changes.
            View mView = gView.getChildAt(0);
            if (mView != null) {
                mView.findViewById(R.id.msg_dot_image).setVisibility(visiblity);

            }
        }
    }

    class ViewHolder {
        TextView label;
        ImageView icon;
        View dot;
    }
}
