/*
 * Defines the control surface for one video render target: callers register listeners, set a cover
 * bitmap, render flags and zoom or top offsets, read status and snapshots, and finally call
 * release. SurfaceContextImpl implements each call by forwarding it to the renderer held by its
 * render thread, so after release the calls have no effect and the getters return null.
 */
package com.valdanor.pdd_av_fundation.pddplayer.surface;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.valdanor.pdd_av_fundation.pddplayer.render3.BundleEventListener;
import com.valdanor.pdd_av_fundation.pddplayer.render.RenderController;
import com.valdanor.pdd_av_fundation.pddplayer.render.RenderListener;

public interface SurfaceContext {

    /**
     * 设置背景图片
     */
    void drawBitmap(Bitmap bmp, boolean mirror);

    /**
     * SurfaceContextImpl passes these three values to the renderer's setBusinessInfo.
     */
    void setBusinessInfo(Context context, String businessId, String subBusinessId);

    /**
     * 设置停止时是否渲染首帧
     */
    void setRenderFstFrameWhenStop(boolean enabled);

    /**
     * 设置surface监听
     */
    void setSurfaceListener(SurfaceListener surfaceCreateListener);

    /**
     * 设置添加渲染绑定的消息处理
     */
    void setTextureListener(BundleEventListener listener);

    /**
     * 获取渲染线程对象
     */
    RenderController getRenderThread();

    /**
     * 设置渲染错误监听
     */
    void setRenderErrorListener(RenderListener renderListener);

    /**
     * 刷新
     */
    void flush();

    /**
     * 设置是否启用渲染
     */
    void setRenderEnabled(boolean shouldRender);

    /**
     * 设置渲染距顶部的高度
     */
    void setRenderHeightFromTop(int mode);

    /**
     * 设置大小
     */
    void setZoomHeight(int topHeight, int bottomHeight);

    /**
     * SurfaceContextImpl passes this flag on to the renderer's setHdrEnabled.
     */
    void setDebugMode(boolean enabled);

    /**
     * 获取状态信息
     *
     * @return Bundle
     */
    Bundle getStatus();

    /**
     * 抓拍
     * @return Bitmap
     */
    Bitmap getSnapshot();

    /**
     * 释放渲染线程
     */
    void release();
}
