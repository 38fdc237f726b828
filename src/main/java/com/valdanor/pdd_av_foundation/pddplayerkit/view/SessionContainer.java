/*
 * Hosts a player's views and plugins in one FrameLayout: a full-size render container holding the
 * current video view, plus a snapshot ImageView laid over it when a bitmap is shown. Plugins live
 * in a PluginManager; setting or creating it sorts them by priority, gives each the shared
 * attachListener and wraps the group in an EventDispatcher, through which dispatchEvent and
 * dispatchSecondaryEvent forward codes. stop and release both unregister the group listener, hide
 * the snapshot and clear all plugins, and release also removes the render view.
 */
package com.valdanor.pdd_av_foundation.pddplayerkit.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.media.tronplayer.util.InnerPlayerGreyUtil;
import com.valdanor.pdd_av_foundation.pddplayerkit.event.EventDispatcher;
import com.valdanor.pdd_av_foundation.pddplayerkit.event.EventSink;
import com.valdanor.pdd_av_foundation.pddplayerkit.plugin.DefaultPluginManager;
import com.valdanor.pdd_av_foundation.pddplayerkit.plugin.Plugin;
import com.valdanor.pdd_av_foundation.pddplayerkit.plugin.PluginCallback;
import com.valdanor.pdd_av_foundation.pddplayerkit.plugin.PluginManager;
import com.valdanor.pdd_av_foundation.pddplayerkit.plugin.PluginPriorityComparator;
import com.valdanor.pdd_av_foundation.services.AVCommonShell;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerLogger;

import java.lang.ref.WeakReference;

public class SessionContainer extends FrameLayout {

    private final String tag;
    private FrameLayout renderContainer;

    private ImageView snapShotView;

    private PluginManager receiverGroup;
    private EventSink receiverGroupController;
    /**
     * Held weakly so the container does not keep the listener alive.
     */
    private WeakReference<PluginCallback> eventListener;

    // When this switch is on, the container does not show or clear snapshots itself.
    private final boolean snapShotDisabled;

    public SessionContainer(Context context) {
        super(context);
        tag = "SessionContainer@" + hashCode();
        snapShotDisabled = InnerPlayerGreyUtil.isABWithMemCache("ab_enable_snap_shot_mangager_0655", false);
        init(context);
    }

    private void init(Context context) {
        addRenderContainer(context);
    }

    private void addRenderContainer(Context context) {
        // The render view goes inside this child rather than directly into this layout, so
        // removeRenderViews can empty it without touching the snapshot view.
        renderContainer = new FrameLayout(context);
        addView(renderContainer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        renderContainer.setContentDescription("tronplayer_view");
    }

    public final void setSnapShot(Bitmap bitmap) {
        if(snapShotDisabled) {
            return;
        }
        // A null bitmap does nothing and leaves any current snapshot visible; clearSnapShot is
        // what hides it.
        if (bitmap != null) {
            // Created once, with the context from AVCommonShell, and added after the render
            // container so FrameLayout's child order draws it above the video.
            if (snapShotView == null) {
                snapShotView = new ImageView(AVCommonShell.getInstance().getContext());
                addView(snapShotView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
            snapShotView.setImageBitmap(bitmap);
            snapShotView.setVisibility(View.VISIBLE);
        }
    }

    public final void clearSnapShot() {
        if(snapShotDisabled) { return;}
        if (snapShotView != null) {
            snapShotView.setImageBitmap(null);
            snapShotView.setVisibility(View.GONE);
        }
    }

    public final void setRenderView(View surfaceView) {
        // Removing first keeps exactly one centred, full-size render view in the container.
        removeRenderViews();
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        renderContainer.addView(surfaceView, params);
    }

    public final void dispatchEvent(int code, Bundle bundle) {
        // Both dispatch methods do nothing until a group has been set through setReceiverGroup or
        // addReceiver.
        if (receiverGroupController != null) {
            receiverGroupController.onEvent(code, bundle);
        }
    }

    public final void dispatchSecondaryEvent(int code, Bundle bundle) {
        // Routes to the dispatcher's onError path rather than onEvent.
        if (receiverGroupController != null) {
            receiverGroupController.onError(code, bundle);
        }
    }

    public void setOnReceiverEventListener(PluginCallback listener) {
        eventListener = new WeakReference<>(listener);
    }

    public FrameLayout getRenderContainer() {
        return renderContainer;
    }

    private void setReceiverGroupInner(PluginManager receiverGroup) {
        if (receiverGroup == null) {
            return;
        }
        // Moves the listener off the old group before switching, then rebuilds the dispatcher for
        // the new group and sorts and attaches every plugin before registering the listener on it.
        if (this.receiverGroup != null) {
            this.receiverGroup.removePlugin(receiverGroupListener);
        }
        this.receiverGroup = receiverGroup;
        receiverGroupController = new EventDispatcher(receiverGroup);
        this.receiverGroup.sortPlugins(new PluginPriorityComparator());
        this.receiverGroup.forEachPlugin(new PluginManager.PluginVisitor() {
            @Override
            public void apply(Plugin plugin) {
                PlayerLogger.d(tag, "", "attach receiver");
                attachPlugin(plugin);
            }
        });
        this.receiverGroup.addPlugin(receiverGroupListener);
    }

    public final void setReceiverGroup(PluginManager receiverGroup) {
        // Passing null or a group equal to the current one does nothing, so the same group is not
        // sorted or attached twice.
        if (receiverGroup != null && !receiverGroup.equals(this.receiverGroup)) {
            setReceiverGroupInner(receiverGroup);
        }
    }

    public void addReceiver(String key, Plugin plugin) {
        // With no group yet, a DefaultPluginManager is created and fully set up, which attaches
        // every plugin including this one; otherwise only the new plugin is attached after
        // re-sorting.
        boolean isNeedSetGroup = false;
        if(receiverGroup == null) {
            isNeedSetGroup = true;
        }
        if (isNeedSetGroup) {
            receiverGroup = new DefaultPluginManager();
        }
        receiverGroup.putPlugin(key, plugin);
        if(isNeedSetGroup) {
            setReceiverGroupInner(receiverGroup);
        } else {
            receiverGroup.sortPlugins(new PluginPriorityComparator());
            attachPlugin(plugin);
        }
    }

    private PluginManager.PluginListener receiverGroupListener = new PluginManager.PluginListener(){

        @Override
        public void onPluginAdded(String key, Plugin plugin) {

        }

        @Override
        public void onPluginRemoved(String key, Plugin plugin) {

        }
    };

    private PluginCallback attachListener = new PluginCallback() {

    };

    private void attachPlugin(Plugin plugin) {
        plugin.setListener(attachListener);
    }

    public void release(){
        if (receiverGroup != null) {
            receiverGroup.removePlugin(receiverGroupListener);
        }
        clearSnapShot();
        removeRenderViews();
        notifyReceiverGroup();
    }

    public void stop(){
        if (receiverGroup != null) {
            receiverGroup.removePlugin(receiverGroupListener);
        }
        clearSnapShot();
        notifyReceiverGroup();
    }

    public void notifyReceiverGroup() {
        // Empties the group but keeps the manager, so a later addReceiver reuses it instead of
        // creating a new one.
        if (receiverGroup != null) {
            receiverGroup.clear();
        }
    }

    public void removeRenderViews() {
        // Exceptions from removeAllViews are logged and swallowed so release still goes on to
        // clear the plugin group.
        try {
            if (renderContainer != null) {
                renderContainer.removeAllViews();
            }
        } catch (Exception e) {
            PlayerLogger.e(tag, "", "removeRender error " + Log.getStackTraceString(e));
        }
    }
}
