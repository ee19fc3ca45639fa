package com.pelnezo.ivms8700.resource.callback;

/**
 * Receives the loaders' results: 0 with the root, 1 with a node list, 4 on failure.
 */
public interface ResourceCallback {
    void onResult(int type, Object data);
}
