/*
 * Configures Glide at startup. applyOptions sizes and names the disk cache, picks a bitmap decode
 * format from the device memory class, and passes the switched-on services to the builder. It also
 * hands CmtSampler and an ImageLoadListener to Glide-side singletons and supplies a task runner
 * backed by the app's Image thread pool. The sampling decision runs asynchronously, so
 * CmtSampler's hit flag is set only after applyOptions has returned. registerComponents then
 * initializes the decode registry, routes GlideUrl loads through StreamDecoderFactory and supplies
 * a component callback.
 */
package com.valdanor.pinduoduo.glide.image;

import android.app.ActivityManager;
import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.util.LogTime;
import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.glide.config.GlideConfig;
import com.valdanor.pinduoduo.glide.config.GlideSwitch;
import com.valdanor.pinduoduo.glide.helper.GlideCacheHelper;
import com.valdanor.pinduoduo.glide.loader.stream.StreamDecoderFactory;
import com.valdanor.pinduoduo.glide.monitor.CmtSampler;
import com.valdanor.pinduoduo.glide.monitor.ImageLoadListener;
import com.valdanor.pinduoduo.glide.monitor.ImageSession;
import com.valdanor.pinduoduo.glide.registry.GlideDecodeRegistry;
import com.valdanor.pinduoduo.glide.util.StorageOptimizer;
import com.valdanor.pinduoduo.glide.util.TitanProcessChecker;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPoolManager;

import java.io.InputStream;
import java.util.concurrent.TimeUnit;

public class PddGlideModule implements GlideModule {

    /**
     * Memory class is the per-app heap limit in megabytes; below 45 counts as low memory. A
     * missing ActivityManager yields false, so the device is treated as normal and gets ARGB_8888.
     */
    private boolean isLowMemoryDevice(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null) {
            return false;
        }
        return activityManager.getMemoryClass() < 45;
    }

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        int diskCacheSize;
        // Storage optimization ignores the configured size and uses a fixed 30 MB (30 * 1024 *
        // 1024 = 31,457,280 bytes).
        if (StorageOptimizer.isStorageOptEnabled()) {
            diskCacheSize = 30 * 1024 * 1024;
            Logger2.i("Image.PddGlideModule", "use storage opt, set diskCacheSize 30M");
        } else {
            int mbCacheSize = GlideConfig.getInstance().getMbCacheSize();
            Logger2.i("Image.PddGlideModule", "default glide mbCacheSize:" + mbCacheSize);
            // The configured size is in megabytes, e.g. 250 becomes 262,144,000 bytes; the
            // multiply is done in int.
            diskCacheSize = mbCacheSize * 1024 * 1024;
        }
        // The Titan process gets its own cache directory name, so it does not use Glide's default
        // internal cache directory shared with the main process.
        if (TitanProcessChecker.isTitanProcess()) {
            builder.setDiskCache(new InternalCacheDiskCacheFactory(context, "titan_image_disk_cache", diskCacheSize));
            Logger2.e("Image.PddGlideModule", "titan process independent disk cache dir");
        } else {
            builder.setDiskCache(new InternalCacheDiskCacheFactory(context, diskCacheSize));
        }
        // Any Throwable from choosing the format is logged and swallowed, leaving the builder's
        // format as it was so startup continues.
        try {
            //对于低内存设备，decodeFormat优先RGB_565
            if (isLowMemoryDevice(context)) {
                builder.setDecodeFormat(DecodeFormat.PREFER_RGB_565);
            } else {
                builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
            }
        } catch (Throwable e) {
            Logger2.e("Image.PddGlideModule", "GlideBuilder setDecodeFormat occur throwable:" + e.toString());
        }
        // Each service is applied only when its switch is on; otherwise nothing is passed to the
        // builder.
        if (GlideSwitch.getInstance().isSourceServiceEnabled()) {
            builder.a(GlideConfig.getInstance().getSourceService());
        }
        if (GlideSwitch.getInstance().isDiskCacheServiceEnabled()) {
            builder.b(GlideConfig.getInstance().getDiskCacheService());
        }

        com.bumptech.glide.g.c_2.a().a(CmtSampler.getInstance());
        ImageLoadListener imageLoadListener = new ImageLoadListener();
        com.bumptech.glide.g.c_2.a().a(imageLoadListener);
        // The supplied implementation runs each named task on the Image thread pool with a
        // zero-millisecond delay.
        com.bumptech.glide.e.d.d.b.a_2.a().a(new com.bumptech.glide.e.d.d.b.b_2() {
            @Override
            public void a(String name, Runnable runnable) {
                ThreadPoolManager.getInstance().delayTask(ThreadBiz.Image, name, runnable, 0L, TimeUnit.MILLISECONDS);
            }
        });
        // The sampling check runs off the calling thread and logs its own cost; its result reaches
        // CmtSampler only when this task completes.
        ThreadPoolManager.getInstance().getExecutor(ThreadBiz.Image).execute("PddGlideModule#applyOptions", new Runnable() {

            @Override
            public void run() {
                long start = LogTime.getLogTime();
                boolean isHitCmtSampling = GlideCacheHelper.isHitSampling(ImageSession.getCmtSamplingConfig());
                Logger2.i("Image.PddGlideModule", "isHitCmtSampling:" + isHitCmtSampling + ", cost:" + LogTime.getElapsedMillis(start));
                CmtSampler.getInstance().setHitCmtSampling(isHitCmtSampling);
            }
        });
        // init runs after the listener has been handed over and after the sampling task is queued.
        imageLoadListener.init();
    }

    @Override
    public void registerComponents(Context context, Glide registry) {
        GlideDecodeRegistry.getInstance().init();
        // GlideUrl-to-InputStream loading goes through a StreamDecoderFactory built from this
        // context.
        registry.register(GlideUrl.class, InputStream.class, new StreamDecoderFactory(context));
        // The callback asks GlideCacheHelper for the component each time it is invoked rather than
        // capturing one now.
        Glide.a(new com.bumptech.glide.l.b_2.a_2() {
            @Override
            public com.bumptech.glide.l.a_2 a() {
                return GlideCacheHelper.getGlideComponent();
            }
        });
    }

}
