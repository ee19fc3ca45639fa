package com.pelnezo.ivms8700.resource.newinterface.callback;

/**
 * A page that the title bar's refresh button can reload.
 */
public interface Refreshable {
    void refresh();
}
