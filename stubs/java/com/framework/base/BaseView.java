package com.framework.base;

/** Small working replacement of the MVP base library the app was built on; only the members the app calls. */
public interface BaseView<T> {

    void setPresenter(T presenter);
}
