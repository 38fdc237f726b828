/*
 * A base fragment that logs its lifecycle and turns lifecycle steps and hide/show changes into
 * visible and invisible callbacks for itself, its registered listeners and its shown child
 * BaseFragments. It calls the empty statPv/statEpv hooks so subclasses can count page views. It
 * can wrap its content under a StatusBarLayout and colour, tint or hide that strip. It also pairs
 * runtime permission requests with callbacks through a 16-bit request code.
 */
package com.melnodex.tuanzhang.base.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.melnodex.tuanzhang.base.permission.PermissionCallback;
import com.melnodex.tuanzhang.base.storage.ActivityUtils;
import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.executor.ThreadBiz;
import com.valdanor.pinduoduo.executor.ThreadPoolManager;
import com.valdanor.router.Router;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import me.yokeyword.fragmentation.SupportHelper;

public class BaseFragment extends Fragment {
    private static final String TAG = "BaseFragment";

    /**
     * Set by onSupportVisible and onSupportInvisible and read back through getFragmentVisibility.
     */
    private boolean mFragmentVisible = false;
    /**
     * Created on the first permission request and keyed by the masked 16-bit request code; each
     * entry is removed once its result arrives.
     */
    private Map<Integer, PermissionCallback> rpCallbackMap;

    /**
     * Stays null until attachToStatusBarBackgroundLayout runs, and the two background setters use
     * it directly, so the wrapping must come first.
     */
    private StatusBarLayout mStatusBarBackgroundLayout = null;
    /**
     * Remembered so that onResume and un-hiding can apply the same icon tint again.
     */
    private boolean mLightStatusBarForeground = false;

    /**
     * The single listener and the list are both notified, the single one first.
     */
    private LifecycleListener lifecycleListener;
    private List<LifecycleListener> lifecycleListeners;
    private String listId;
    /**
     * Counts only the onStart calls made while the fragment is not hidden.
     */
    private int pvCount = 0;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger2.info(TAG, getName() + " onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger2.info(TAG, getName() + " onCreateView");
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        Logger2.info(TAG, getName() + " onStart");
        if (!isHidden()) {
            // On the first shown start pvCount goes from 0 to 1 and statPv runs; on a later start,
            // such as returning from the background, the count is already 1 or more, so
            // statEpv(true) runs.
            if (pvCount++ == 0) {
                statPv();
            } else {
                //fragment可见期间重新进入前台
                statEpv(true);
            }
        }
    }

    protected void statPv() {
    }

    /**
     * 重新进入前台时为 true，进入后台时为 false
     */
    protected void statEpv(boolean entered) {
    }
    @Override
    public void onPause() {
        super.onPause();
        Logger2.info(TAG, getName() + " onPause");
        // A hidden fragment is already invisible, so onPause reports invisibility only when the
        // fragment is shown.
        if (!isHidden()) {
            onSupportInvisible();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Logger2.info(TAG, getName() + " onStop");
        if (lifecycleListener != null) {
            lifecycleListener.onStop();
        }

        if (lifecycleListeners != null) {
            for (LifecycleListener listener : lifecycleListeners) {
                listener.onStop();
            }
        }

        // Pairs with statEpv(true) in onStart, marking that a shown fragment went to the
        // background.
        if (!isHidden()) {
            statEpv(false);
        }
    }

    @Override
    public void onLowMemory() {
        Logger2.info(TAG, getName() + " onLowMemory");
        super.onLowMemory();
    }

    @Override
    public void onDestroyView() {
        Logger2.info(TAG, getName() + " onDestroyView ");
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger2.info(TAG, getName() + " onDestroy ");
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Places the given view below the status bar strip, keeps the wrapper for the later setters,
     * and returns the wrapper so the caller can use it as the root view.
     */
    protected View attachToStatusBarBackgroundLayout(View view) {
        StatusBarLayout statusBarLayout = new StatusBarLayout(view.getContext());
        statusBarLayout.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        this.mStatusBarBackgroundLayout = statusBarLayout;
        return statusBarLayout;
    }

    public void setStatusBarBackgroundColor(@ColorInt int color) {
        mStatusBarBackgroundLayout.setStatusBackground(color);
    }

    public void setStatusBarBackground(Drawable drawable) {
        mStatusBarBackgroundLayout.setStatusBackground(drawable);
    }

    /**
     * The flag is stored even when no activity is attached; the activity helper receives its
     * inverse, so a light foreground is passed as false.
     */
    public void setStatusBarForegroundColor(boolean isLight) {
        mLightStatusBarForeground = isLight;
        FragmentActivity activity = getActivity();
        if (isAdded() && activity != null) {
            ActivityUtils.setLightStatusBar(activity, !isLight);
        } else {
            Logger2.info(TAG, "setStatusBarVisibility activity null");
        }
    }

    /**
     * The strip is changed directly on the main thread and posted to it from any other thread. If
     * there is no wrapper yet, the change is posted, and the task applies it only if a wrapper
     * exists by the time it runs.
     */
    public void setStatusBarVisibility(final boolean show) {
        if (mStatusBarBackgroundLayout != null) {
            if (Looper.getMainLooper() == Looper.myLooper()) {
                mStatusBarBackgroundLayout.setStatusBarVisibility(show);
            } else {
                Logger2.info(TAG, "setStatusBarVisibility from non ui thread");
                ThreadPoolManager.getInstance().postMainHandlerTask(ThreadBiz.HX, TAG + "#setStatusBarVisibility1", () -> mStatusBarBackgroundLayout.setStatusBarVisibility(show));
            }
        } else {
            Logger2.info(TAG, "setStatusBarVisibility mStatusBarBackgroundLayout is null");
            ThreadPoolManager.getInstance().postMainHandlerTask(ThreadBiz.HX, TAG + "#setStatusBarVisibility2", () -> {
                if (mStatusBarBackgroundLayout != null) {
                    mStatusBarBackgroundLayout.setStatusBarVisibility(show);
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger2.info(TAG, getName() + " onResume ");
        // Reapplies the stored tint, since another screen may have changed it while this one was
        // paused.
        setStatusBarForegroundColor(mLightStatusBarForeground);
        if (!isHidden()) {
            onSupportVisible();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            setStatusBarForegroundColor(mLightStatusBarForeground);
        }
        if (hidden) {
            this.onSupportInvisible();
        } else {
            this.onSupportVisible();
        }

        // Hide and show do not pass to child fragments on their own, so each added, shown
        // BaseFragment child gets the same visibility callback; hidden children stay invisible.
        List<Fragment> fragments = getChildFragmentManager().getFragments();
        if (!fragments.isEmpty()) {
            for (Fragment fragment : fragments) {
                if (fragment instanceof BaseFragment && fragment.isAdded() && !fragment.isHidden()) {
                    BaseFragment baseFragment = (BaseFragment) fragment;
                    if (hidden) {
                        baseFragment.onSupportInvisible();
                    } else {
                        baseFragment.onSupportVisible();
                    }
                }
            }
        }

        Logger2.info(TAG, getName() + " onHiddenChanged  hidden " + hidden);
    }

    public boolean onBackPressed() {
        Activity activity = getActivity();
        if (activity != null) {
            // When this activity is the last in its task, the main screen is opened with CLEAR_TOP
            // before finishing, so going back does not leave the app.
            if (activity.isTaskRoot()) {
                Router.build("MainActivity")
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        .go(this);
            }
            activity.finish();
        }
        // Always reports the back press as handled, even when no activity is attached.
        return true;
    }

    public void onSupportVisible() {
        this.mFragmentVisible = true;
        if (lifecycleListener != null) {
            lifecycleListener.onSupportVisible();
        }
        if (lifecycleListeners != null) {
            for (LifecycleListener listener : lifecycleListeners) {
                listener.onSupportVisible();
            }
        }
    }

    public void onSupportInvisible() {
        this.mFragmentVisible = false;
        if (lifecycleListener != null) {
            lifecycleListener.onSupportInvisible();
        }
        if (lifecycleListeners != null) {
            for (LifecycleListener listener : lifecycleListeners) {
                listener.onSupportInvisible();
            }
        }
    }

    public boolean getFragmentVisibility() {
        return this.mFragmentVisible;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (null != rpCallbackMap) {
            // The key is unboxed for the == test; for example, a result with requestCode 0x5678
            // fires the callback stored under 0x5678.
            for (Integer key : rpCallbackMap.keySet()) {
                if (key == requestCode) {
                    rpCallbackMap.get(key).onPermissionResult(permissions, grantResults);
                    // The break stops the loop right after the removal, so the key set is not read
                    // again once the map has changed.
                    rpCallbackMap.remove(key);
                    break;
                }
            }
        }
    }

    public interface LifecycleListener {
        void onStop();

        void onSupportVisible();

        void onSupportInvisible();
    }

    public void setLifecycleListener(LifecycleListener lifecycleListener) {
        this.lifecycleListener = lifecycleListener;
    }

    /**
     * Creates the list on first use; null and an already present listener are ignored, so a
     * listener is never called twice per event.
     */
    public void addLifecycleListener(LifecycleListener listener) {
        if (lifecycleListeners == null) {
            lifecycleListeners = new ArrayList<>();
        }
        if (listener != null && !lifecycleListeners.contains(listener)) {
            lifecycleListeners.add(listener);
        }
    }

    public void removeLifecycleListener(LifecycleListener listener) {
        if (listener != null && lifecycleListeners != null) {
            lifecycleListeners.remove(listener);
        }
    }

    /**
     * 申请权限
     *
     * @param permissions 权限
     */
    public void requestPermissionWithCallback(String[] permissions, PermissionCallback callback) {
        // Without permissions or a callback the request is dropped quietly.
        if (permissions == null || callback == null) return;

        if (null == rpCallbackMap) {
            rpCallbackMap = new HashMap<>();
        }
        // request code is limited to the lower 16 bits; step down until a free one is found
        int uniqueFlag = callback.hashCode();
        // For example, a hashCode of 0x12345678 masks to 0x5678; if that code is taken, 0x5677 is
        // tried next. When the masked value reaches 0, one more step wraps it to 0xffff.
        for (; rpCallbackMap.containsKey(uniqueFlag & 0xffff); uniqueFlag--);
        rpCallbackMap.put(uniqueFlag & 0xffff, callback);
        requestPermissions(permissions, uniqueFlag & 0xffff);
    }

    public void hideSoftInput() {
        Activity activity = getActivity();
        if (activity != null) {
            SupportHelper.hideSoftInput(activity.getWindow().getDecorView());
        }
    }

    public void showSoftInput(View view) {
        SupportHelper.showSoftInput(view);
    }

    public String getListId() {
        return listId;
    }

    public void setListId(String listId) {
        this.listId = listId;
    }

    /**
     * Each call returns a new random id and stores nothing; setListId keeps one.
     */
    public String generateListId() {
        return UUID.randomUUID().toString();
    }

    public void onNewIntent(Intent intent) {
        Logger2.info(TAG, "onNewIntent");
    }

    /**
     * Used only as a prefix in the lifecycle log lines; subclasses can override it to tell their
     * logs apart.
     */
    protected String getName() {
        return TAG;
    }

    public boolean showClipText() {
        return true;
    }
}
