/*
 * Runs a color-flash sequence and records one FlashImage per completed color. prepareFlash starts
 * it and resets the index and image list, setFlashColor asks the FlashCallback to show the current
 * color with an intensity, and onColorPosition records each reported position and advances. When
 * colorCount positions are done, onFlashComplete receives the list. Progress also goes to the
 * config's FaceStateCallback through onDetectionInfo. setFlashConfig must come first, or
 * colorCount stays 0.
 */
package com.valdanor.pinduoduo.faceantispoofing.core;

import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.faceantispoofing.callback.FaceStateCallback;
import com.valdanor.pinduoduo.faceantispoofing.config.DetectConfig;
import com.valdanor.pinduoduo.faceantispoofing.config.FlashConfig;
import com.valdanor.pinduoduo.faceantispoofing.data.FlashImage;

import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * 闪色流程控制，记录每次闪色的图片信息。
 */
public class FlashUtil {
    private static final String TAG = "FaceAntiSpoofing.FlashUtil";

    private final FaceStateCallback flashController;
    private final List<FlashImage> flashImages = new ArrayList<>();
    private final FlashCallback flashCallback;
    /**
     * Capped at the color list size so indexes stay in range; while it is 0, setFlashColor goes
     * straight to onFlashComplete.
     */
    private int colorCount;
    private int currentColorIndex;
    private final DetectConfig faceConfig;
    private List<String> colors;
    private float currentIntensity;
    /**
     * Stays at the field default of 0 until setFlashConfig runs, and 0 lies in [0, 1], so
     * intensity is then 0.
     */
    private float baseIntensity;

    private boolean flashing;

    public FlashUtil(FlashCallback callback, DetectConfig faceConfig) {
        this.flashCallback = callback;
        this.faceConfig = faceConfig;
        this.flashController = faceConfig.getStatusCallback();
        colors = FlashConfig.DEFAULT_COLORS;
    }

    public void setFlashConfig(FlashConfig config) {
        if (config == null) {
            Logger2.info(TAG, "[setFlashConfig] flash config empty");
            return;
        }
        colors = config.getColors();
        baseIntensity = config.getThreshold();
        // For example, five colors with count 3 give 3, and count 8 gives 5.
        colorCount = Math.min(colors.size(), config.getCount());
    }

    /**
     * 设置闪色
     */
    public void setFlashColor() {
        Logger2.info(TAG, "[setColor] index: "
            + currentColorIndex
            + ",colorCount: "
            + colorCount);
        if (!flashing) {
            Logger2.info(TAG, "[setColor] not flashing");
            return;
        }

        if (currentColorIndex < colorCount) {
            String name = colors.get(currentColorIndex);
            // Drops the color's first character and adds the intensity with two decimals, so
            // "#FF0000" at 0.8 gives "FF0000_0.80". Locale.US keeps the decimal point.
            String value = name.substring(1) + "_" + new Formatter(Locale.US).format("%.2f", currentIntensity).toString();
            flashCallback.onSetColor(value, FileUtil.getColorFileName(currentColorIndex));
        } else {
            // Past the last color, completion is reported again with the images recorded so far.
            Logger2.warn(TAG, "[setAndFetch] fetch flash when flash completed");
            flashCallback.onFlashComplete(flashImages);
        }
    }

    /**
     * 生成本次闪色的亮度，配置值无效时取随机数
     */
    private void generateIntensity() {
        // A configured value in [0, 1] is used as is; otherwise a random value in [0.8, 1.0) is
        // drawn for each flash.
        if (baseIntensity >= 0 && baseIntensity <= 1) {
            currentIntensity = baseIntensity;
        } else {
            currentIntensity =  0.8f + 0.2f * new Random().nextFloat();
        }
    }

    /**
     * 闪色动作准备
     */
    public void prepareFlash() {
        Logger2.info(TAG, "[prepare] isFlashing before: " + flashing);
        // onFlashStart fires only when a sequence is not already running. A repeated prepare
        // restarts from color 0 and discards the recorded images.
        if (!flashing) {
            flashCallback.onFlashStart();
            flashing = true;
        }
        currentColorIndex = 0;
        flashCallback.onFlashReset();
        flashImages.clear();
        generateIntensity();
        flashController.onDetectionInfo(0, colorCount, getColorOrDefault(colors.get(0)), currentIntensity);
    }

    /**
     * 闪色失败
     */
    public void onFlashFail() {
        Logger2.info(TAG, "[flashFail] isFlashing: " + flashing);
        if (!flashing) {
            Logger2.info(TAG, "[flashFail] not flashing");
            return;
        }

        // The sequence stays marked as flashing; only a reset and a cancel are reported.
        flashCallback.onFlashReset();
        flashController.onCancelled();
    }

    /**
     * 记录闪色位置对应的图片信息，并进行下一次闪色
     */
    public void onColorPosition(int position) {
        // position counts finished colors starting at 1, and the image for color position-1 is
        // recorded. For example, with colorCount 3, position 3 records index 2 and ends the
        // sequence, while position 1 announces color index 1. Values out of range are ignored.
        Logger2.info(TAG, "[onColorPosition] " + position);
        if (!isFlashing()) {
            Logger2.info(TAG, "[onColorPosition] not flashing");
            return;
        }
        if (position >= 1 && position <= colorCount) {
            currentColorIndex = position;
            FlashImage image = new FlashImage();
            image.fileName = FileUtil.getColorImagePath(faceConfig.getCacheDir(), currentColorIndex - 1);
            image.color = colors.get(currentColorIndex - 1);
            image.index = currentColorIndex - 1;
            image.setLightIntensity(currentIntensity);
            image.passFrameCount = 4;
            flashImages.add(image);
            if (position ==  colorCount) {
                //进度显示结束
                currentColorIndex = 0;
                flashing = false;
                //闪色动作结束
                flashCallback.onFlashComplete(flashImages);
            } else {
                // 每次闪色前设置亮度
                generateIntensity();
                flashController.onDetectionInfo(currentColorIndex, colorCount, getColorOrDefault(colors.get(currentColorIndex)), currentIntensity);
            }
        }
    }

    public boolean isFlashing() {
        return flashing;
    }

    /**
     * 结束闪色
     */
    public void stopFlash() {
        // No callback is made here, and the recorded images are kept until the next prepareFlash.
        Logger2.info(TAG, "[stop]");
        flashing = false;
        currentColorIndex = 0;
    }

    private static String getColorOrDefault(String color) {
        return color == null ? "#E74880" : color;
    }

    /**
     * Implemented by the flash UI; setFlashColor and prepareFlash call into it.
     */
    public interface FlashCallback {
        /**
         * 开始闪色。
         */
        void onFlashStart();

        /**
         * 设置闪色内容
         *
         * @param color    颜色及亮度。
         * @param fileName 图片文件名。
         */
        void onSetColor(String color, String fileName);

        /**
         * 重置闪色状态。
         */
        void onFlashReset();

        /**
         * 闪色全部结束。
         * @param images 闪色检测的图片信息。
         */
        void onFlashComplete(List<FlashImage> images);
    }
}
