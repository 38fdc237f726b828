/*
 * Shows a still image over the video surface while the player is not rendering, and hides it once
 * playback resumes. A listener registered in the constructor drives it from player events
 * according to displayMode. In mode 1 a first frame is captured before destroy, shown on destroy
 * and hidden on render start. In mode 2 a live snapshot is taken on pause and hidden on start. Any
 * other mode, including the default 0, ignores all events. attachSnapshotContainer must place the
 * FrameLayout container into a parent before showSnapshot can put the image on screen. release
 * removes the listener, detaches the container and clears the image.
 */
package com.valdanor.pdd_av_foundation.playcontrol.policy;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.valdanor.pdd_av_foundation.playcontrol.controller.InnerPlayController;
import com.valdanor.pdd_av_foundation.playcontrol.listener.PlayStateCallback;
import com.valdanor.pdd_av_foundation.pddplayerkit.session.PlayerSession;
import com.valdanor.pdd_av_fundation.pddplayer.render3.SnapshotListener;
import com.valdanor.pdd_av_foundation.services.AVCommonShell;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerLogger;

import java.lang.ref.WeakReference;

public class SnapshotController {

    /**
     * A single image view made in the constructor and reused. showSnapshot moves it into whichever
     * container is current.
     */
    private ImageView snapshotImage;
    /**
     * 1 selects first-frame behaviour and 2 selects pause-snapshot behaviour. The default 0
     * disables both.
     */
    private int displayMode;
    private String logTag = hashCode() + "";
    /**
     * Null until attachSnapshotContainer runs. While it is null, showSnapshot cannot attach the
     * image.
     */
    private FrameLayout snapshotContainer;
    private WeakReference<InnerPlayController> controllerRef;
    /**
     * Set only by captureFirstFrame and cleared by clearDisplay. In mode 1 it is the only bitmap
     * source.
     */
    private Bitmap firstFrame;

    private PlayStateCallback eventListener = new PlayStateCallback() {
        @Override
        public void onEvent(int code, Bundle bundle) {
            switch (code) {
                case 1002: // render start
                    if (displayMode == 1) {
                        PlayerLogger.i("ControlerContainer", logTag, "renderstart hide snapshot");
                        hideSnapshot();
                    }
                    break;
                case 1011: // start
                    if (displayMode == 2) {
                        PlayerLogger.i("ControlerContainer", logTag, "start hide snapshot");
                        hideSnapshot();
                    }
                    break;
                case 1012: // pause
                    if (displayMode == 2) {
                        PlayerLogger.i("ControlerContainer", logTag, "pause show snapshot");
                        showSnapshot();
                    }
                    break;
                // Per the log text, this fires before destroy, while the frame can still be read.
                case 1023:
                    if (displayMode == 1) {
                        PlayerLogger.i("ControlerContainer", logTag, "will destroy get fst frame");
                        captureFirstFrame();
                    }
                    break;
                // Per the log text, this fires on destroy. The frame captured earlier is shown
                // then.
                case 1015:
                    if (displayMode == 1) {
                        PlayerLogger.i("ControlerContainer", logTag, "destroy show snapshot");
                        showSnapshot();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * The controller must be non-null, because the listener is added right away. The image view
     * uses the shared app context, not the parent's.
     */
    public SnapshotController(InnerPlayController controller) {
        controllerRef = new WeakReference<>(controller);
        snapshotImage = new ImageView(AVCommonShell.getInstance().getContext());
        controller.addPlayListener(eventListener);
    }

    /**
     * Prefers the Bitmap stored under property 1073. Otherwise it uses the session's cached
     * snapshot. If neither is available, firstFrame is set to null, so a stale frame is not shown.
     */
    private void captureFirstFrame() {
        InnerPlayController controller = controllerRef.get();
        if (controller == null) {
            return;
        }
        Object preFst = controller.getProperty(1073).getObject("obj_fst_frame");
        if (preFst instanceof Bitmap) {
            PlayerLogger.i("ControlerContainer", logTag, "get first frame before release: " + preFst);
            firstFrame = (Bitmap) preFst;
        } else {
            PlayerSession playerSession = controller.getPlayerCore();
            if (playerSession != null && playerSession.getCachedSnapshot() != null) {
                firstFrame = playerSession.getCachedSnapshot();
            } else {
                firstFrame = null;
            }
            PlayerLogger.i("ControlerContainer", logTag, "can not get first frame before release, may use cover image: " + firstFrame);
        }
    }

    public void setDisplayMode(int displayMode) {
        this.displayMode = displayMode;
    }

    /**
     * 添加ViewGroup
     */
    public ViewGroup attachSnapshotContainer(ViewGroup parent) {
        // Returns the container after making sure it sits in the given parent. A container already
        // under that parent is kept. One under a different parent is removed, and a new container
        // is created and added. With no container or no ViewGroup parent, a new one is created. A
        // replaced container keeps the image view, so showSnapshot must run to move it.
        ViewParent snapshotContainerParent = null;
        if (snapshotContainer != null) {
            snapshotContainerParent = snapshotContainer.getParent();
        }
        if (snapshotContainerParent instanceof ViewGroup) {
            ViewGroup targetParent = parent;
            if (snapshotContainerParent != targetParent) {
                PlayerLogger.i("ControlerContainer", logTag, "updateSnapShotContainer remove old container and add snapshot container");
                ((ViewGroup)snapshotContainerParent).removeView(snapshotContainer);
                createSnapshotContainer(parent);
                // A null parent still yields a detached container built with the app context.
                if (parent != null) {
                    parent.addView(snapshotContainer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                }
            } else {
                PlayerLogger.i("ControlerContainer", logTag, "updateSnapShotContainer equal");
            }
        } else {
            PlayerLogger.i("ControlerContainer", logTag, "updateSnapShotContainer add snapshot container");
            createSnapshotContainer(parent);
            if (parent != null) {
                parent.addView(snapshotContainer, new ViewGroup.LayoutParams
                        (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
        }
        return snapshotContainer;
    }

    /**
     * Always replaces the field with a new FrameLayout. It never reuses the old one.
     */
    private void createSnapshotContainer(ViewGroup parent) {
        Context ctx = null;
        if (parent != null) {
            ctx = parent.getContext();
            snapshotContainer = new FrameLayout(ctx);
        } else {
            ctx = AVCommonShell.getInstance().getContext();
            snapshotContainer = new FrameLayout(ctx);
        }
    }

    /**
     * First makes sure the image view is inside the current container, then fills it by mode. The
     * image becomes visible only if the player is not playing.
     */
    public void showSnapshot() {
        PlayerLogger.i("ControlerContainer", logTag, "showSnapShot");
        if (snapshotImage.getParent() instanceof ViewGroup) {
            ViewGroup imageParent = (ViewGroup) snapshotImage.getParent();
            if (imageParent != snapshotContainer) {
                PlayerLogger.i("ControlerContainer", logTag, "updateSnapShotImageView remove old container and add snapshot container");
                imageParent.removeView(snapshotImage);
                if (snapshotContainer != null) {
                    snapshotContainer.addView(snapshotImage, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                }
            } else {
                PlayerLogger.i("ControlerContainer", logTag, "updateSnapShotImageView equal");
            }
        } else {
            PlayerLogger.i("ControlerContainer", logTag, "updateSnapShotImageView add snapshot container");
            if (snapshotContainer != null) {
                snapshotContainer.addView(snapshotImage, new ViewGroup.LayoutParams
                        (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
        }
        // If the controller has been collected, the image is placed but no bitmap is set.
        InnerPlayController controller = controllerRef.get();
        if (controller == null) {
            return;
        }
        // The session is read directly from the field without a null check. It must be non-null in
        // modes 1 and 2.
        PlayerSession playerSession = controller.pddPlayerCore;
        if (displayMode == 2) {
            playerSession.getSnapshotAsync(new SnapshotListener() {
                @Override
                public void getBitmap(Bitmap bitmap) {
                    PlayerLogger.i("ControlerContainer", logTag, "snapshot got: " + bitmap);
                    // Playing state is checked when the bitmap arrives. If playback started in the
                    // meantime, the image stays hidden.
                    if (bitmap != null && !playerSession.isPlaying()) {
                        snapshotImage.setImageBitmap(bitmap);
                        snapshotImage.setVisibility(View.VISIBLE);
                    }
                }
            }, 0);
        } else if (displayMode == 1) {
            // A null firstFrame clears the image, but visibility is not changed in that case.
            snapshotImage.setImageBitmap(firstFrame);
            if (firstFrame != null && !playerSession.isPlaying()) {
                snapshotImage.setVisibility(View.VISIBLE);
            }
        }
    }

    public void hideSnapshot() {
        PlayerLogger.i("ControlerContainer", logTag, "hideSnapShot");
        // Dropping the bitmap as well as hiding the view releases the image view's hold on it.
        snapshotImage.setImageBitmap(null);
        snapshotImage.setVisibility(View.GONE);
    }

    /**
     * Removes the listener, so later events no longer touch the views. The image view stays inside
     * the detached container.
     */
    public void release() {
        InnerPlayController controller = controllerRef.get();
        if (controller != null) {
            controller.removePlayListener(eventListener);
        }
        if (snapshotContainer != null) {
            if (snapshotContainer.getParent() instanceof ViewGroup) {
                ((ViewGroup) snapshotContainer.getParent()).removeView(snapshotContainer);
            }
        }
        clearDisplay();
    }

    /**
     * Clears both bitmap sources but leaves visibility unchanged.
     */
    public void clearDisplay() {
        PlayerLogger.i("ControlerContainer", logTag, "cleanDisplay");
        firstFrame = null;
        snapshotImage.setImageBitmap(null);
    }
}
