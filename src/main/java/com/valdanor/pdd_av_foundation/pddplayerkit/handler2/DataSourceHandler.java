/*
 * Turns the player's DataSource URI into a CoreDataSource of one of three kinds: type 1 wraps an
 * asset stream, type 2 carries a path or URI string, and type 3 carries a raw file descriptor.
 * File URIs become an asset stream or a path. A settings content URI is first resolved to the
 * actual default ringtone. Other URIs are opened through the ContentResolver and passed on as a
 * descriptor, and if opening throws a security or I/O error the URI string is passed on as a path
 * instead. The handler also decides whether to use a pre-decoder, based on feature switches that
 * are read once in the constructor.
 */
package com.valdanor.pdd_av_foundation.pddplayerkit.handler2;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.webkit.URLUtil;

import com.media.tronplayer.source.CoreDataSource;
import com.media.tronplayer.source.StreamDataSource;
import com.media.tronplayer.util.InnerPlayerGreyUtil;
import com.valdanor.pdd_av_foundation.pddplayerkit.session.PlayerController;
import com.valdanor.pdd_av_foundation.pddplayerkit.data.DataSource;
import com.valdanor.pdd_av_foundation.services.AVCommonShell;
import com.valdanor.pdd_av_foundation.services.FeatureSwitchShell;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerLogger;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Field;

/**
 * 处理数据源
 */
public class DataSourceHandler extends PlayerHandlerBase {

    /**
     * Cached at construction with a default of true, so a switch change made later is not seen by
     * this handler.
     */
    private boolean preDecoderEnabled;
    private boolean rtcPreDecoderEnabled;

    public DataSourceHandler(PlayerController player) {
        super(player);
        preDecoderEnabled = FeatureSwitchShell.getInstance().getBoolean("ab_enable_pre_decoder_5571", true);
        rtcPreDecoderEnabled = FeatureSwitchShell.getInstance().getBoolean("ab_enable_rtc_pre_decoder_5630", false);
    }

    /**
     * Returns null for a null DataSource. Exceptions from resolving the URI reach the caller.
     */
    public CoreDataSource createDataSource(DataSource dataSource) throws Exception {
        if (dataSource != null) {
            Context context = AVCommonShell.getInstance().getContext();
            return createDataSourceFromUri(context, dataSource.getUri());
        }

        return null;
    }

    private CoreDataSource createDataSourceFromUri(Context context, Uri uri) throws Exception {
        // 对 http/https 地址按字符串重新解析 Uri
        if (URLUtil.isHttpsUrl(uri.toString()) || URLUtil.isHttpUrl(uri.toString())) {
            uri = Uri.parse(uri.toString());
        }
        final String scheme = uri.getScheme();
        if ("file".equals(scheme)) {
            if (uri.getPath() != null && uri.getPath().startsWith("/android_asset/")) {
                // "/android_asset/" is 15 characters long, so for "/android_asset/a/b.mp4" this
                // leaves "a/b.mp4" as the asset name.
                String name = uri.getPath().substring(15);
                PlayerLogger.i("DataSourceHandler", logTag, "use asset source: " + uri.getPath());
                StreamDataSource mediaDataSource = StreamDataSource.create(context, name);
                if (mediaDataSource != null) {
                    CoreDataSource dataSource = new CoreDataSource();
                    dataSource.type = 1;
                    dataSource.mediaDataSource = mediaDataSource;
                    return dataSource;
                }
            }
            // Also reached when an asset stream cannot be created, in which case the full
            // "/android_asset/..." path is passed on as a plain path.
            CoreDataSource dataSource = new CoreDataSource();
            dataSource.type = 2;
            dataSource.path = uri.getPath();
            return dataSource;
        }
        if ("content".equals(scheme) && "settings".equals(uri.getAuthority())) {
            // The type taken from the settings URI picks which default sound to look up. If no
            // actual sound is set, this throws instead of falling back to a path.
            final int type = RingtoneManager.getDefaultType(uri);
            final Uri actualUri = RingtoneManager.getActualDefaultRingtoneUri(context, type);
            if (actualUri == null)
                throw new FileNotFoundException("Failed to resolve default ringtone");
            uri = actualUri;
        }

        AssetFileDescriptor fd = null;
        try {
            final ContentResolver resolver = context.getContentResolver();
            // The finally block closes this descriptor in every case, so createDataSourceFromFd
            // must not depend on it staying open.
            fd = resolver.openAssetFileDescriptor(uri, "r");
            if (fd != null) {
                return createDataSourceFromFd(fd.getFileDescriptor());
            }
            // A null descriptor returns null directly, without the path fallback that an exception
            // gets.
            return null;
        } catch (final SecurityException ignored) {
        } catch (final IOException ignored) {
        } finally {
            if (fd != null) {
                fd.close();
            }
        }
        // Reached only after a SecurityException or IOException. The whole URI string is then
        // passed on as a type 2 path, so the core opens the URI itself.
        PlayerLogger.d("DataSourceHandler", logTag, "Couldn't open file on client side, trying server side");
        return createDataSourceFromPath(uri.toString());
    }

    private CoreDataSource createDataSourceFromFd(FileDescriptor assetFileDescriptor) throws Exception {
        int fd = -1;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            // The dup gives a descriptor that is independent of the one the caller closes, and
            // detachFd hands its raw int to the CoreDataSource, which then owns it.
            ParcelFileDescriptor pfd = ParcelFileDescriptor.dup(assetFileDescriptor);
            CoreDataSource dataSource = new CoreDataSource();
            dataSource.type = 3;
            dataSource.fd = pfd.detachFd();
            return dataSource;
        } else {
            try { // Some magic with reflection in order to support SDK lower than 12
                // Below API 12 the int is read by reflection from the private "descriptor" field.
                // A missing or inaccessible field is rethrown as an unchecked RuntimeException.
                final Field field = assetFileDescriptor.getClass().getDeclaredField("descriptor");
                field.setAccessible(true);
                fd = field.getInt(assetFileDescriptor);
            } catch (final NoSuchFieldException | IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }

        CoreDataSource dataSource = new CoreDataSource();
        dataSource.type = 3;
        dataSource.fd = fd;
        return dataSource;
    }

    private CoreDataSource createDataSourceFromPath(String path) {
        CoreDataSource dataSource = new CoreDataSource();
        dataSource.type = 2;
        dataSource.path = path;
        return dataSource;
    }

    public boolean shouldUsePreDecoder(int decoderType, DataSource dataSource) {
        if (decoderType == 1) {
            return InnerPlayerGreyUtil.isABWithMemCache("ab_enable_video_pre_decoder_5890", false);
        } else {
            //rtc
            if (dataSource.getUrl().startsWith("webrtc://")) {
                return rtcPreDecoderEnabled;
            } else {
                return preDecoderEnabled;
            }
        }
    }


}
