/*
 * Holds a shared Glide-based image loader and computes size figures over the images currently
 * selected in ImageSelectManager. Both size methods skip null and non-image items and convert each
 * raw size through SizeUtils.convertSize. They catch any exception, so a failure partway through
 * returns whatever was counted or summed up to that point.
 */
package com.valdanor.merchant;

import com.valdanor.merchant.log.LogUtils;
import com.valdanor.merchant.image_select.loader.ImageLoader;
import com.valdanor.merchant.image_select.loader.glide.GlideImageLoader;
import com.valdanor.merchant.image_select.media.MediaItem;
import com.valdanor.merchant.image_select.util.SizeUtils;

import java.text.DecimalFormat;
import java.util.List;

public class ImageEditHelper {
   

    /**
     * Created once in the static initializer; getProcessor hands the same instance to every
     * caller.
     */
    private static final ImageLoader processor;

    static {
        // 设置图片加载器
        processor = new GlideImageLoader();
    }

    public static ImageLoader getProcessor() {
        return processor;
    }


    /**
     * 计算大于maxSize大小的图片数量
     */
    public static int countOverMaxSize(long maxSize) {
        int counter = 0;
        List<MediaItem> items = ImageSelectManager.getInstance().getSelectedItems();
        try {
            for (MediaItem item : items) {
                if (item != null && item.isImage()) {
                    float fileSize = SizeUtils.convertSize(item.size);
                    // The comparison uses the converted size, so maxSize must be in the unit
                    // convertSize returns. Only sizes strictly greater than maxSize are counted.
                    if (fileSize > maxSize) {
                        counter++;
                    }
                }
            }
        } catch (Exception e) {
            LogUtils.logError("ImageEditHelper", "countOverMaxSize maxSize=" + maxSize, e);

        }
        return counter;
    }

    /**
     * 图片总大小
     */
    public static String formatTotalSize() {
        float total = 0;
        List<MediaItem> items = ImageSelectManager.getInstance().getSelectedItems();
        try {
            for (MediaItem item : items) {
                if (item != null && item.isImage()) {
                    float fileSize = SizeUtils.convertSize(item.size);
                    total += fileSize;
                }
            }
        } catch (Exception e) {
            LogUtils.logError("ImageEditHelper", "countSize", e);
        }
        // Formats with two fixed decimals and at least one integer digit, so a total of 3.456
        // gives "3.46" and an empty selection gives "0.00".
        DecimalFormat format = new DecimalFormat("##0.00");
        return format.format(total);
    }

}
