/*
 * GL-thread helpers for textures and snapshots. createTexture uploads a Bitmap into a new 2D
 * texture; createTextureChecked makes an external-OES texture for video frames and can report the
 * first GL error to a RenderListener; deleteTexture and isTexture manage ids. createSnapshot sizes
 * an offscreen target to the view's aspect ratio, draws the video texture into it, and reads the
 * pixels back. It then hands them to a pool thread, where convertAndDeliverSnapshot flips them
 * into a Bitmap and passes it to the SnapshotListener. All GL calls here need a current EGL
 * context on the calling thread.
 */
package com.valdanor.pdd_av_fundation.pddplayer.texture;

import static android.opengl.GLES20.*;

import android.graphics.Bitmap;
import android.opengl.GLES11Ext;
import android.opengl.GLUtils;

import com.media.tronplayer.util.InnerPlayerGreyUtil;
import com.valdanor.pdd_av_fundation.pddplayer.render3.SnapshotListener;
import com.valdanor.pdd_av_fundation.pddplayer.render.RenderListener;
import com.valdanor.pdd_av_fundation.pddplayer.render.program.FrameRenderer;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerLogger;
import com.valdanor.pinduoduo.executor.ThreadName;
import com.valdanor.pinduoduo.executor.ThreadPoolManager;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

public class TextureUtil {

    /**
     * Returns 0 for a null or recycled bitmap and also when GL yields no texture name, so callers
     * treat 0 as failure; on success the new texture is left bound to GL_TEXTURE_2D.
     */
    public static int createTexture(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) {
            return 0;
        }
        int[] textures = new int[1];
        glGenTextures(1, textures, 0);
        GlErrorChecker.checkGlError("TextureUtil", "glGenTextures");
        int mTextureID = textures[0];
        // Texture names from glGenTextures are positive, so 0 here means the generation failed.
        if (mTextureID > 0) {
            glBindTexture(GL_TEXTURE_2D, mTextureID);
            GlErrorChecker.checkGlError("TextureUtil", "glBindTexture " + mTextureID);
            glTexParameterf(GL_TEXTURE_2D,
                    GL_TEXTURE_MIN_FILTER, GL_NEAREST);
            glTexParameterf(GL_TEXTURE_2D,
                    GL_TEXTURE_MAG_FILTER, GL_LINEAR);
            glTexParameteri(GL_TEXTURE_2D,
                    GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
            glTexParameteri(GL_TEXTURE_2D,
                    GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
            GlErrorChecker.checkGlError("TextureUtil", "glTexParameter");
            // Uploads level 0 with the format and size taken from the bitmap itself.
            GLUtils.texImage2D(GL_TEXTURE_2D, 0, bitmap, 0);
            GlErrorChecker.checkGlError("TextureUtil", "texImage2D");

        } else {
            PlayerLogger.e("TextureUtil", "", "createTexture fail");
        }

        return mTextureID;
    }

    /**
     * Creates a GL_TEXTURE_EXTERNAL_OES texture, the target used for video frames from a
     * SurfaceTexture. The id is returned even when an error was reported, and 0 means no name was
     * generated.
     */
    public static int createTextureChecked(RenderListener renderListener) {
        int error = 0;
        int[] textures = new int[1];
        glGenTextures(1, textures, 0);
        // When REPORT_GL_ERROR is on, the first nonzero code is kept and the later checks are
        // skipped so that it is not overwritten. When it is off, errors are only logged, error
        // stays 0, and the listener is never called.
        if (InnerPlayerGreyUtil.REPORT_GL_ERROR) {
            error = GlErrorChecker.checkGlErrorCode("TextureUtil", "glGenTextures");
        } else {
            GlErrorChecker.checkGlError("TextureUtil", "glGenTextures");
        }

        int mTextureID = textures[0];
        if (mTextureID > 0) {
            glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mTextureID);
            if (InnerPlayerGreyUtil.REPORT_GL_ERROR) {
                if (error == 0) {
                    error = GlErrorChecker.checkGlErrorCode("TextureUtil", "glBindTexture " + mTextureID);
                }
            } else {
                GlErrorChecker.checkGlError("TextureUtil", "glBindTexture " + mTextureID);
            }
            glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                    GL_TEXTURE_MIN_FILTER, GL_NEAREST);
            glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                    GL_TEXTURE_MAG_FILTER, GL_LINEAR);
            glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                    GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
            glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                    GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
            if (InnerPlayerGreyUtil.REPORT_GL_ERROR) {
                if (error == 0) {
                    error = GlErrorChecker.checkGlErrorCode("TextureUtil", "glTexParameter");
                }
            } else {
                GlErrorChecker.checkGlError("TextureUtil", "glTexParameter");
            }

        } else {
            PlayerLogger.e("TextureUtil", "", "createTexture fail");
        }
        // At most one callback per creation. renderListener is only used on this path, so a null
        // listener is touched only when an error is reported.
        if (error != 0) {
            renderListener.onRenderError(error);
        }

        return mTextureID;
    }

    /**
     * Ids of 0 or below are only logged; nothing is deleted.
     */
    public static void deleteTexture(int mTextureID) {
        if (mTextureID > 0) {
            glDeleteTextures(1, new int[]{mTextureID}, 0);
            GlErrorChecker.checkGlError("TextureUtil", "glDeleteTexture");
        } else {
            PlayerLogger.e("TextureUtil", "", "deleteTexture failed " + mTextureID);
        }
    }

    public static boolean isTexture(int mTextureID) {
        // glIsTexture runs even for 0 or negative ids, but the result is false for any id that is
        // not positive.
        return glIsTexture(mTextureID) && mTextureID > 0;
    }

    /**
     * Renders textureId offscreen at a size matched to the view's aspect ratio and reads it back
     * as RGBA; conversion to a Bitmap and delivery to the SnapshotListener happen later on a pool
     * thread. Nothing happens if either buffer or the listener is null. Sizes come from the
     * FrameCallback argument, and the viewport is reset to the view size afterwards.
     */
    public static void createSnapshot(FloatBuffer vertexBuffer, FloatBuffer textureBuffer,
                                      FrameCallback FrameCallback, FrameRenderer frameRenderer,
                                      int textureId, float[] transform,
                                      boolean isFilp, SnapshotListener frameCallback) {
        if (vertexBuffer != null && textureBuffer != null && frameCallback != null) {
            int mVideoWidth = FrameCallback.getVideoWidth();
            int mVideoHeight = FrameCallback.getVideoHeight();
            // scale compares the aspect ratios: for a 1000x500 video in a 500x1000 view,
            // videoRatio is 0.5, viewRatio is 2.0 and scale is 4.0.
            float videoRatio = FrameCallback.getVideoHeight() / (FrameCallback.getVideoWidth() + 0.0f);
            float viewRatio = FrameCallback.getViewHeight() / (FrameCallback.getViewWidth() + 0.0f);
            float scale =  viewRatio / videoRatio;
            // Mode 1 shrinks one side of the video so it matches the view's ratio: in the example
            // the width becomes 1000/4 = 250, giving 250x500. The other mode enlarges a side
            // instead: the height becomes 500*4 = 2000, giving 1000x2000.
            if (FrameCallback.getScaleMode() == 1) {
                if (scale > 1) {
                    mVideoWidth = (int) (FrameCallback.getVideoWidth() / scale);
                } else {
                    mVideoHeight = (int) (FrameCallback.getVideoHeight() * scale);
                }
            } else {
                if (scale > 1) {
                    mVideoHeight = (int) (FrameCallback.getVideoHeight() * scale);
                } else {
                    mVideoWidth = (int) (FrameCallback.getVideoWidth() / scale);
                }
            }
            // Odd sizes are rounded up to even, so a width of 251 becomes 252.
            if ((mVideoWidth & 0x01) != 0) {
                mVideoWidth++;
            }
            if ((mVideoHeight & 0x01) != 0) {
                mVideoHeight++;
            }
            PlayerLogger.i("TextureUtil", "", "createSnap: videoW=" + FrameCallback.getVideoWidth() +
                    ", videoH=" + FrameCallback.getVideoHeight() +
                    ", viewW=" + FrameCallback.getViewWidth() +
                    ", viewH=" + FrameCallback.getViewHeight() +
                    ", viewportW=" + mVideoWidth + ", viewportH=" + mVideoHeight);

            int mBitmapWidth = mVideoWidth;
            int mBitmapHeight = mVideoHeight;
            // One int per pixel holds the four RGBA bytes that glReadPixels writes.
            int[] mBitmapData = new int[mVideoWidth * mVideoHeight];
            IntBuffer mBitmapBuffer = IntBuffer.wrap(mBitmapData);
            mBitmapBuffer.rewind();

            int[] mFrameBuffer = new int[1];
            int[] mFrameBufferTextures = new int[1];
            FrameBufferUtil.createFramebuffer(mFrameBuffer, mFrameBufferTextures, mVideoWidth, mVideoHeight);

            // The viewport must match the offscreen size before drawing, or the frame would be
            // drawn at the on-screen size and clipped or padded in the readback.
            glViewport(0, 0, mVideoWidth, mVideoHeight);
            frameRenderer.clear();
            frameRenderer.onDraw(textureId, vertexBuffer, textureBuffer, transform);

            // GL rows come back bottom row first, which is why both conversion paths flip rows
            // vertically; the read must happen before the framebuffer is deleted.
            glReadPixels(0, 0, mBitmapWidth, mBitmapHeight, GL_RGBA, GL_UNSIGNED_BYTE, mBitmapBuffer);
            FrameBufferUtil.deleteFramebuffer(mFrameBuffer, mFrameBufferTextures);

            // Restores the on-screen viewport so the next normal draw covers the whole view.
            glViewport(0, 0, FrameCallback.getViewWidth(), FrameCallback.getViewHeight());

            // Per-pixel conversion runs on the PlayerSdk pool thread, so the render thread only
            // pays for the draw and the read; the lambda captures the pixel array and final sizes.
            ThreadPoolManager.getInstance().execute(ThreadName.PlayerSdk, "TextureUtil#createSnap", () ->
                    convertAndDeliverSnapshot(isFilp, frameCallback, mBitmapData, mBitmapWidth, mBitmapHeight)
            );
        }
    }

    /**
     * Turns bottom-up RGBA ints into a top-down Bitmap and delivers it. isFilp picks ARGB_8888
     * with whole ints copied row by row, or RGB_565 with each pixel repacked to 16 bits. Any
     * failure, including running out of memory for the bitmap, is only logged, and the listener
     * then gets no call.
     */
    private static void convertAndDeliverSnapshot(boolean isFilp, SnapshotListener frameCallback,
                                                  int[] mBitmapData, int mBitmapWidth, int mBitmapHeight) {
        try {
            Bitmap bitmap;
            Buffer outBitmapBuffer;
            if (isFilp) {
                bitmap = Bitmap.createBitmap(mBitmapWidth, mBitmapHeight, Bitmap.Config.ARGB_8888);
                ByteBuffer bitmapBuffer = ByteBuffer.allocateDirect(bitmap.getByteCount());
                bitmapBuffer.order(ByteOrder.nativeOrder());
                IntBuffer bitmapIntBuffer = bitmapBuffer.asIntBuffer();
                bitmapIntBuffer.rewind();
                for (int i = 0; i < mBitmapHeight; i++) {
                    // Output row i takes source row height-1-i; with height 4, rows 3, 2, 1, 0 are
                    // written in that order.
                    bitmapIntBuffer.put(mBitmapData, (mBitmapHeight - i - 1) * mBitmapWidth, mBitmapWidth);
                }
                outBitmapBuffer = bitmapIntBuffer;
            } else {
                bitmap = Bitmap.createBitmap(mBitmapWidth, mBitmapHeight, Bitmap.Config.RGB_565);
                ByteBuffer bitmapBuffer = ByteBuffer.allocateDirect(bitmap.getByteCount());
                bitmapBuffer.order(ByteOrder.nativeOrder());
                ShortBuffer bitmapShortBuffer = bitmapBuffer.asShortBuffer();
                bitmapShortBuffer.rewind();
                // 需要翻转
                for (int y = 0; y < mBitmapHeight; y++) {
                    int baseOffset = y * mBitmapWidth;
                    int dstOffset = (mBitmapHeight - y - 1) * mBitmapWidth;
                    for (int x = 0; x < mBitmapWidth; x++) {
                        final int bitmapData = mBitmapData[baseOffset + x];
                        // Keeps the top 5, 6 and 5 bits of three bytes: bits 16-23 go to the low 5
                        // bits, bits 8-15 to the middle 6, and bits 0-7 to the top 5. For
                        // 0x00FF8040 that is 31 | 32<<5 | 8<<11 = 0x441F.
                        final short pixel = (short) ((((bitmapData & 0xFF0000) >> 16) >> 3) | ((((bitmapData & 0xFF00) >> 8) >> 2) << 5) | (((bitmapData & 0xFF) >> 3) << 11));
                        bitmapShortBuffer.put(dstOffset + x, pixel);
                    }
                }
                bitmap.copyPixelsFromBuffer(bitmapShortBuffer);
                outBitmapBuffer = bitmapShortBuffer;
            }
            // The ARGB path's relative puts left the position at the end, so this rewind is needed
            // before copying, or copyPixelsFromBuffer would find no pixels left to read.
            outBitmapBuffer.rewind();
            bitmap.copyPixelsFromBuffer(outBitmapBuffer);
            PlayerLogger.i("TextureUtil", "", "createSnap ok");
            frameCallback.getBitmap(bitmap);
        } catch (Throwable e) {
            PlayerLogger.e("TextureUtil", "", "createSnap fail");
        }
    }

}
