package com.framework.util;

/**
 * Small working replacement of the MVP base library the app was built on; only the members the app
 * calls. wrap hands back the presenter itself once it is known to be set.
 */
public final class PresenterProxy {

    public static <T> T wrap(T presenter) {
        return checkNotNull(presenter);
    }

    public static <T> T checkNotNull(T reference) {
        if (reference == null) {
            throw new NullPointerException();
        }
        return reference;
    }

    public static <T> T checkNotNull(T reference, String message) {
        if (reference == null) {
            throw new NullPointerException(message);
        }
        return reference;
    }
}
