package com.melnodex.tuanzhang.base.storage;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.valdanor.pinduoduo.lifecycle2.LifecycleUtils;

/**
 * Whether a context or fragment can still show UI: a context is alive unless it is (or wraps) a
 * destroyed activity; a fragment is alive while it is added and its activity is alive.
 */
public final class ContextUtils {

    private ContextUtils() {
    }

    public static boolean isContextAlive(Context context) {
        return LifecycleUtils.isContextAlive(context);
    }

    public static boolean isAlive(Context context) {
        return isContextAlive(context);
    }

    public static boolean isContextValid(Context context) {
        return isContextAlive(context);
    }

    public static boolean isValidContext(Context context) {
        return isContextAlive(context);
    }

    public static boolean isFragmentAlive(Fragment fragment) {
        return fragment != null && fragment.isAdded() && !fragment.isDetached() && isContextAlive(fragment.getActivity());
    }

    public static boolean isAlive(Fragment fragment) {
        return isFragmentAlive(fragment);
    }

    public static boolean isFragmentValid(Fragment fragment) {
        return isFragmentAlive(fragment);
    }

    public static boolean isValid(Fragment fragment) {
        return isFragmentAlive(fragment);
    }
}
