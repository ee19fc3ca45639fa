package com.handmark.pulltorefresh.library;

/**
 * Part of the small working replacement of the pull-to-refresh library the app was built on: the
 * first-automatic-load callback, run once after the view is first laid out.
 */
public interface a {

    void a();
}
