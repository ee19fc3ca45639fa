package com.pelnezo.ivms8700.widget;

/**
 * The data behind a TreeView.
 */
public interface TreeAdapter {
}
