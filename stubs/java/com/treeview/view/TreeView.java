package com.treeview.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.treeview.model.TreeNode;

import java.util.List;

/**
 * Small working replacement of the tree-view library the app was built on; only the members the
 * app calls. Each node shows its holder's view above a box of its children, styled with the node
 * style; expanding is immediate. A click only tells the node's listener: the app turns auto-toggle
 * off and expands nodes itself.
 */
public class TreeView {

    private final Context context;
    private final TreeNode root;
    private final LinearLayout rootBox;
    private int nodeStyle;
    private TreeNode selectedNode;

    public TreeView(Context context, TreeNode root) {
        this.context = context;
        this.root = root;
        rootBox = box(0);
        root.setExpanded(true);
    }

    public void setAnimationEnabled(boolean enabled) {
    }

    public void setAutoToggle(boolean autoToggle) {
    }

    public void setNodeStyle(int nodeStyle) {
        this.nodeStyle = nodeStyle;
    }

    public View getView() {
        return rootBox;
    }

    public TreeNode getSelectedNode() {
        return selectedNode;
    }

    public void setSelectedNode(TreeNode selectedNode) {
        this.selectedNode = selectedNode;
    }

    /** Shows the node's current children. */
    public void expandNode(TreeNode node) {
        LinearLayout box = childBox(node);
        box.removeAllViews();
        for (TreeNode child : node.getChildren()) {
            box.addView(row(child));
        }
        box.setVisibility(View.VISIBLE);
        node.setExpanded(true);
        if (node != root) {
            node.getViewHolder().toggle(true);
        }
    }

    /** Paths of child indexes (like "0:2") of the expanded nodes, parents first. */
    public String getSaveState() {
        StringBuilder state = new StringBuilder();
        save(root, "", state);
        return state.toString();
    }

    private void save(TreeNode node, String path, StringBuilder state) {
        List<TreeNode> children = node.getChildren();
        for (int i = 0; i < children.size(); i++) {
            if (children.get(i).isExpanded()) {
                state.append(path).append(i).append(';');
                save(children.get(i), path + i + ":", state);
            }
        }
    }

    /** Expands the saved nodes that exist now. */
    public void restoreState(String state) {
        for (String path : state.split(";")) {
            TreeNode node = root;
            for (String index : path.split(":")) {
                int i = index.isEmpty() ? -1 : Integer.parseInt(index);
                node = node != null && i >= 0 && i < node.getChildren().size() ? node.getChildren().get(i) : null;
            }
            if (node != null) {
                expandNode(node);
            }
        }
    }

    private LinearLayout box(int style) {
        LinearLayout box = new LinearLayout(context, null, 0, style);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return box;
    }

    private LinearLayout childBox(TreeNode node) {
        return node == root ? rootBox : (LinearLayout) row(node).getChildAt(1);
    }

    /** The node's view and its box of children, built once around the holder's view. */
    private LinearLayout row(final TreeNode node) {
        View item = node.getViewHolder().getView();
        if (item.getParent() != null) {
            return (LinearLayout) item.getParent();
        }
        LinearLayout row = box(0);
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (node.getClickListener() != null) {
                    node.getClickListener().onClick(node, node.getValue(), !node.getChildren().isEmpty());
                }
            }
        });
        row.addView(item, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout children = box(nodeStyle);
        children.setVisibility(View.GONE);
        row.addView(children);
        return row;
    }
}
