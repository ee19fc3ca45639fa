/*
 * Shows a list of strings in a RecyclerView, one row per string. Rows are inflated from
 * layout_alarm_main_navigator_item, and their TextView with id name gets the string at that
 * position. The row count is the list size, and every row uses the same view type.
 */
package com.pelnezo.ivms8700.alarm.navigator;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnezo.ivms8700.R;

import java.util.ArrayList;

public class NavigatorAdapter extends RecyclerView.Adapter{
    private Context context;
    private ArrayList<String> items = new ArrayList<>();

    public NavigatorAdapter(Context context) {
        this.context = context;
    }

    /**
     * Keeps the caller's list itself, not a copy; the view only changes when the RecyclerView
     * rebinds. Passing null makes getItemCount throw NullPointerException.
     */
    public void setItems(ArrayList<String> items) {
        this.items = items;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
       return createItemViewHolder(viewGroup,viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // The cast holds because onCreateViewHolder only ever returns NavigatorViewHolder.
        bindItemViewHolder((NavigatorViewHolder) viewHolder,position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public NavigatorViewHolder createItemViewHolder(ViewGroup viewGroup, int viewType){
        View view = LayoutInflater.from(context).inflate(R.layout.layout_alarm_main_navigator_item,viewGroup,false);
        return new NavigatorViewHolder(view);
    }

    public void bindItemViewHolder(NavigatorViewHolder viewHolder,int position){
        viewHolder.nameView.setText(items.get(position));
    }

    //item的viewHolder(层级)
    class NavigatorViewHolder extends RecyclerView.ViewHolder{
        public TextView nameView;

        public NavigatorViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.name);
        }
    }
}
