package com.treeview.model;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Small working replacement of the tree-view library the app was built on; only the members the
 * app calls. A node holds a value, its children and the view holder that draws it.
 */
public class TreeNode {

    private final Object value;
    private TreeNode parent;
    private final List<TreeNode> children = new ArrayList<TreeNode>();
    private BaseNodeViewHolder<?> viewHolder;
    private TreeNodeClickListener clickListener;
    private boolean expanded;

    public TreeNode(Object value) {
        this.value = value;
    }

    public static TreeNode root() {
        return new TreeNode(null);
    }

    public TreeNode setViewHolder(BaseNodeViewHolder<?> viewHolder) {
        this.viewHolder = viewHolder;
        viewHolder.node = this;
        return this;
    }

    public BaseNodeViewHolder<?> getViewHolder() {
        return viewHolder;
    }

    public void setClickListener(TreeNodeClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public TreeNodeClickListener getClickListener() {
        return clickListener;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public void addChildren(Collection<TreeNode> nodes) {
        for (TreeNode node : nodes) {
            node.parent = this;
            children.add(node);
        }
    }

    public void clearChildren() {
        children.clear();
    }

    public TreeNode getParent() {
        return parent;
    }

    /** The root is level 0, its children level 1. */
    public int getLevel() {
        int level = 0;
        for (TreeNode node = parent; node != null; node = node.parent) {
            level++;
        }
        return level;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public Object getValue() {
        return value;
    }

    /** Names of the nodes from the first level below the root down to this one. */
    public List<String> getNames() {
        List<String> names = new ArrayList<String>();
        for (TreeNode node = this; node.parent != null; node = node.parent) {
            names.add(0, nameOf(node.value));
        }
        return names;
    }

    /** A value's getName(), or its text when it has none. */
    private static String nameOf(Object value) {
        try {
            return String.valueOf(value.getClass().getMethod("getName").invoke(value));
        } catch (Exception e) {
            return String.valueOf(value);
        }
    }

    public interface TreeNodeClickListener {
        /** hasLoad tells whether the node already has children. */
        void onClick(TreeNode node, Object value, boolean hasLoad);
    }

    public abstract static class BaseNodeViewHolder<E> {

        protected Context context;
        private TreeNode node;
        private View view;

        public BaseNodeViewHolder(Context context) {
            this.context = context;
        }

        public abstract View createNodeView(TreeNode node, E value);

        /** Told (true) when the node opens. */
        public void toggle(boolean active) {
        }

        @SuppressWarnings("unchecked")
        public View getView() {
            if (view == null) {
                view = createNodeView(node, (E) node.getValue());
            }
            return view;
        }
    }
}
