package com.pelnezo.ivms8700.widget;

/**
 * Implemented by a pager adapter whose tabs in a TabPageIndicator show icons.
 */
public interface PageIconProvider {
	int getPageIconRes(int index);
}
