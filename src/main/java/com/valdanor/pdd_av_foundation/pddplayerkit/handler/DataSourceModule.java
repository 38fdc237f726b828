/*
 * Feeds a DataSource to the player. On the calling thread it records reporting fields and starts a
 * list of player options, then on the work thread it finishes the options, applies them and
 * chooses how the media reaches the player. The media can come as an asset stream, a file path, a
 * file descriptor or a URL. optionsInWorkThread chooses between setting each option directly on
 * the player and going through AbstractCapability's setOption or a single batched setPlayerOptions
 * call. Event -99001 carrying the DataSource is dispatched right after the work is posted, and
 * failures on the work thread dispatch -99087.
 */
package com.valdanor.pdd_av_foundation.pddplayerkit.handler;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.media.tronplayer.TronRtcLivePlay;
import com.media.tronplayer.net.PlayerNetManager;
import com.media.tronplayer.source.StreamDataSource;
import com.media.tronplayer.util.InnerPlayerGreyUtil;
import com.valdanor.pdd_av_foundation.pddplayerkit.capability.AbstractCapability;
import com.valdanor.pdd_av_foundation.pddplayerkit.data.DataSource;
import com.valdanor.pdd_av_foundation.pddplayerkit.event.BundlePool;
import com.valdanor.pdd_av_foundation.pddplayerkit.session.PlayerController;
import com.valdanor.pdd_av_foundation.pddplayerkit.session.PlayerInfo;
import com.valdanor.pdd_av_foundation.services.AVCommonShell;
import com.valdanor.pdd_av_foundation.services.FeatureSwitchShell;
import com.valdanor.pdd_av_fundation.pddplayer.f.ReportHelper;
import com.valdanor.pdd_av_fundation.pddplayer.protocol.PlayerOption;
import com.valdanor.pdd_av_fundation.pddplayer.util.NetworkTypeUtil;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerLogger;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerReporter;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class DataSourceModule extends AbstractCapability {

    /**
     * Read once per instance, with default true; used for non-video play types whose URL is not
     * webrtc.
     */
    private boolean preDecoderEnabled = FeatureSwitchShell.getInstance().getBoolean("ab_enable_pre_decoder_5571", true);

    /**
     * Read once per instance, with default false; used for non-video webrtc URLs.
     */
    private boolean rtcPreDecoderEnabled = FeatureSwitchShell.getInstance().getBoolean("ab_enable_rtc_pre_decoder_5630", false);

    /**
     * When true, options go straight to the player one by one; when false, they go through
     * setOption or setPlayerOptions.
     */
    private boolean optionsInWorkThread = InnerPlayerGreyUtil.isABWithMemCache("ab_set_option_in_work_thread_0643", false);

    public DataSourceModule(PlayerController copper) {
        super(copper);
    }

    /**
     * Returns without dispatching anything if the player or dataSource is null. The outer catch
     * covers only the reporting and the posting, and -99001 is dispatched even if that part
     * throws. Because the source is set later on the work thread, -99001 can arrive before it.
     */
    public void setDataSource(final DataSource dataSource) {
        PlayerController player = getPlayer();
        if (player == null) return;
        if (dataSource == null) return;
        PlayerLogger.d("DataSourceModule", tag, " DataSource is " + dataSource);
        try {
            final String source = dataSource.getUrl();

            PlayerReporter reporter = getReporter();
            final List<PlayerOption> options = new ArrayList<>();
            if (reporter != null) {
                reporter.setPlayingUrl(dataSource.getCurrentUrl());
                reporter.putFloat("url_type", dataSource.getSourceType());

                reporter.putString("feed_id", dataSource.getTraceId());
                reporter.putString("author_id", dataSource.getSessionId());
                reporter.putString("source_url",dataSource.getUrl());
                reporter.putString("page_from",dataSource.getPlayId());
              	reporter.putFloat("ip_stack_type", AVCommonShell.getInstance().getCount());
                // For webrtc sources an existing play_id is reused, or a new one is built and
                // stored, so the report and the rtc_live_session_id option carry the same id.
                if (!TextUtils.isEmpty(source) && source.startsWith("webrtc://")) {
                    String sessionId = reporter.getString("play_id");
                    if (TextUtils.isEmpty(sessionId)) {
                        sessionId = ReportHelper.buildSessionId();
                        reporter.putString("play_id", sessionId);
                    }
                    options.add(new PlayerOption("rtc_live_session_id", 1, sessionId));
                    options.add(new PlayerOption("rtc_live_controller_handle", 1, AVCommonShell.getInstance().getStatValue(TronRtcLivePlay.getApiLevel())));
                }
                // The network type at URL fetch time is recorded only when the extra is an
                // Integer.
                if (dataSource.getExtras() != null) {
                    Object networkType = dataSource.getExtras().get("extra_int_network_type_when_url_get");
                    if (networkType instanceof Integer) {
                        PlayerLogger.d("DataSourceModule", tag, "setNetworkType when Url Get value = " + networkType);
                        reporter.putString("business_url_network", NetworkTypeUtil.getNetworkTypeName((int) networkType));
                    }
                }
            }

            // The work-thread options are appended after any webrtc options added above, so the
            // list order is caller options first.
            runOnWorkThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        PlayerInfo info = player.getInfo();

                        options.add(new PlayerOption("biz_id", 4, info.primaryUrl));
                        options.add(new PlayerOption("sub_biz_id", 4, info.backupUrl));
                        options.add(new PlayerOption("play_scenario", 4, Long.valueOf(info.type)));
                        options.add(new PlayerOption("page_from", 4, dataSource.getPlayId()));
                        if (optionsInWorkThread){
                            for (PlayerOption option : options) {
                                player.setOption(option);
                            }
                        }
                        else {
                            player.setPlayerOptions(options, null);
                        }
                        applyDataSourceOptions(dataSource);
                    } catch (Exception e) {
                        PlayerLogger.e("DataSourceModule", tag, e.getMessage());
                        Bundle bundle = new Bundle();
                        bundle.putInt("int_arg1", 0);
                        bundle.putInt("int_arg2", 0);
                        dispatchState(-99087, bundle);
                    }
                }
            });

        } catch (Exception e) {
            PlayerLogger.e("DataSourceModule", tag, e.getMessage());
        }
        // Uses a pooled bundle and is sent whatever the outcome of the steps above.
        Bundle bundle = BundlePool.obtain();
        bundle.putSerializable("serializable_data", dataSource);
        dispatchState(-99001, bundle);
    }

    /**
     * Sets use_cache only for isSourceTypeOne sources, then always sets data_source. It then
     * decides on pre-decoder setup: play type 1 reads a video flag on every call, and other types
     * pick rtcPreDecoderEnabled for webrtc URLs or preDecoderEnabled for the rest. The codec is
     * pre-created only when the SPS info is non-empty.
     */
    private void applyDataSourceOptions(DataSource dataSource) throws Exception {
        PlayerController player = getPlayer();
        if (player == null) return;
        Context context = AVCommonShell.getInstance().getContext();
        Uri uri = dataSource.getUri();

        // The player source is chosen here, before the data_source option; any exception goes up
        // to the work-thread catch.
        normalizeUri(context, uri);

        if (dataSource.isSourceTypeOne()) {
            if (optionsInWorkThread){
                player.setOption(new PlayerOption("use_cache", 4, Long.valueOf(1L)));
            }
            else {
                setOption(new PlayerOption("use_cache", 4, Long.valueOf(1L)));
            }
        }

        if (optionsInWorkThread){
            player.setOption(new PlayerOption("data_source", 4, dataSource.getUrl()));
        }
        else {
            setOption(new PlayerOption("data_source", 4, dataSource.getUrl()));
        }
        int playType = player.getInfo().type;
        boolean isVideoScenes = playType == 1;
        boolean enable;
        if (isVideoScenes) {
            enable = InnerPlayerGreyUtil.isABWithMemCache("ab_enable_video_pre_decoder_5890", false);
        } else {
            enable = dataSource.getUrl().startsWith("webrtc://") ? rtcPreDecoderEnabled : preDecoderEnabled;
        }
        if (enable) {
            boolean isLowLevel = dataSource.isH265();
            String isSameRes = dataSource.getSpsInfo();
            if (!TextUtils.isEmpty(isSameRes)) {
                PlayerLogger.i("DataSourceModule", tag, "setPreCreateCodecInfo: " + isLowLevel + "|" + isSameRes + "|" + isVideoScenes);
                player.setPreCreateCodecInfo(isSameRes, isLowLevel, isVideoScenes);
            }
        }
    }

    /**
     * 根据播放地址类型做不同解析
     *
     * @param context 上下文
     * @param uri     播放地址
     */
    private void normalizeUri(final Context context, final Uri uri) throws Exception {
        // An http or https URI is parsed again from its string form; any other URI is passed on
        // unchanged.
        String str = uri.toString();
        setDataSourceUri(context, (URLUtil.isHttpsUrl(str) || URLUtil.isHttpUrl(str)) ? Uri.parse(str) : uri);
    }

    /**
     * A file URI under /android_asset/ becomes a stream source (type 1); if that stream cannot be
     * created, it falls back to a path source (type 2). The default-ringtone URI from Settings is
     * resolved to the actual ringtone, and the call throws if none is set. Other schemes get a
     * user_agent option. The ringtone and other-scheme cases then try a file descriptor and fall
     * back to a URL source.
     */
    private void setDataSourceUri(final Context context, Uri uri) throws Exception {
        PlayerController player = getPlayer();
        if (player == null) return;
        PlayerController.PlayParams playParams;
        String scheme = uri.getScheme();
        if (ContentResolver.SCHEME_FILE.equals(scheme)) {
            if (uri.getPath() != null && uri.getPath().startsWith("/android_asset/")) {
                // Removes the 15-character prefix "/android_asset/", so "/android_asset/v/a.mp4"
                // becomes "v/a.mp4".
                final String relativeAssetFilePath = uri.getPath().substring(15);
                PlayerLogger.i("DataSourceModule", tag, "use asset source: " + uri.getPath());
                StreamDataSource mediaDataSource = StreamDataSource.create(context, relativeAssetFilePath);
                if (mediaDataSource != null) {
                    playParams = new PlayerController.PlayParams();
                    playParams.sourceType = 1;
                    playParams.mediaDataSource = mediaDataSource;
                    player.setDataSource(playParams);
                    return;
                }
            }
            playParams = new PlayerController.PlayParams();
            playParams.sourceType = 2;
            playParams.url = uri.getPath();
            player.setDataSource(playParams);
            return;
        } else if (ContentResolver.SCHEME_CONTENT.equals(scheme) && Settings.AUTHORITY.equals(uri.getAuthority())) {
            Uri actualUri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.getDefaultType(uri));
            if (actualUri == null) { // no default actual ringtone
                throw new FileNotFoundException("Failed to resolve default ringtone");
            }
            uri = actualUri;
        } else {
            if (optionsInWorkThread){
                player.setOption(new PlayerOption("user_agent", 1, PlayerNetManager.getInstance().getUserAgent()));
            }
            else {
                setOption(new PlayerOption("user_agent", 1, PlayerNetManager.getInstance().getUserAgent()));
            }
        }
        // A null descriptor returns without setting any source. SecurityException and IOException
        // are swallowed so the URL fallback below runs, and the finally block closes the
        // descriptor after setFileDescriptorSource has returned.
        AssetFileDescriptor fd = null;
        try {
            ContentResolver resolver = context.getContentResolver();
            // 打开文件
            fd = resolver.openAssetFileDescriptor(uri, "r");
            if (fd == null) {
                return;
            }
            setFileDescriptorSource(player, fd.getFileDescriptor());
            return;
        } catch (SecurityException ex) {
        } catch (IOException ex) {
        } finally {
            if (fd != null) {
                fd.close();
            }
        }
        PlayerLogger.d("DataSourceModule", tag, "Couldn't open file on client side, trying server side");
        // Reached only when opening the descriptor threw one of the two caught exceptions.
        setUrlSource(player, uri.toString());
    }

    /**
     * Below SDK 12 the private descriptor field is read by reflection, and reflection failures are
     * rethrown as RuntimeException. Otherwise the descriptor is duplicated and the copy's number
     * is passed as a type 3 source; the copy is closed in finally, so that number is valid only
     * until setDataSource returns.
     */
    private void setFileDescriptorSource(PlayerController player, FileDescriptor fileDescriptor) throws Exception {
        int fd;
        if (Build.VERSION.SDK_INT < 12) {
            try {
                // 获取私有的descriptor字段
                Field f = fileDescriptor.getClass().getDeclaredField("descriptor");
                f.setAccessible(true);
                fd = f.getInt(fileDescriptor);
            } catch (NoSuchFieldException e) {
                throw new RuntimeException(e);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
            PlayerController.PlayParams playParams = new PlayerController.PlayParams();
            playParams.sourceType = 3;
            playParams.sourceFlag = fd;
            player.setDataSource(playParams);
        } else {
            ParcelFileDescriptor pfd = ParcelFileDescriptor.dup(fileDescriptor);
            try {
                PlayerController.PlayParams playParams = new PlayerController.PlayParams();
                playParams.sourceType = 3;
                playParams.sourceFlag = pfd.getFd();
                player.setDataSource(playParams);
            } finally {
                pfd.close();
            }
        }
    }

    /**
     * The protocol whitelist is set before the source, and the source uses type 2, the same as the
     * plain file-path branch.
     */
    private void setUrlSource(PlayerController player, String url) throws Exception {
        if (optionsInWorkThread) {
            player.setOption(new PlayerOption("protocol_whitelist", 1, "async,cache,crypto,file,http,https,tronhttphook,troninject,tronlivehook,tronlongurl,tronsegment,trontcphook,pipe,rtp,tcp,tls,udp,tronurlhook,data,trontcp,tronio,xtls,ahttps"));
        }
        else {
            setOption(new PlayerOption("protocol_whitelist", 1, "async,cache,crypto,file,http,https,tronhttphook,troninject,tronlivehook,tronlongurl,tronsegment,trontcphook,pipe,rtp,tcp,tls,udp,tronurlhook,data,trontcp,tronio,xtls,ahttps"));
        }
        PlayerController.PlayParams playParams = new PlayerController.PlayParams();
        playParams.sourceType = 2;
        playParams.url = url;
        //此处设置播放地址
        player.setDataSource(playParams);
    }

}
