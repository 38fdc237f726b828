/*
 * Receives callbacks from the native player core and turns them into the player's own event codes.
 * handleMessage first drops the message if the player is gone or, when filtering is on, if it came
 * from a core other than the current one. Some events are sent straight away on the delivering
 * thread, while others are posted to the main thread through postToPlayer. A few events, such as
 * video size and rendering start, go out both ways. onNativeInvoke answers codec selection queries
 * by writing the chosen codec name back into the caller's bundle.
 */
package com.valdanor.pdd_av_foundation.pddplayerkit.handler2;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;

import com.media.tronplayer.IMessenger;
import com.media.tronplayer.TronMediaPlayer;
import com.media.tronplayer.util.InnerPlayerGreyUtil;
import com.valdanor.pdd_av_foundation.pddplayerkit.event.BundlePool;
import com.valdanor.pdd_av_foundation.pddplayerkit.event.PlayerEventListener;
import com.valdanor.pdd_av_foundation.pddplayerkit.session.PlayerController;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerLogger;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerReporter;

public class NativeMessageHandler extends PlayerHandlerBase implements IMessenger {

    public NativeMessageHandler(PlayerController player) {
        super(player);
    }

    @Override
    public void handleMessage(Message msg, String coreAddr) {
        // The player is held weakly, so once it has been collected the message is ignored.
        PlayerController player = getPlayer();
        if (player == null) {
            return;
        }
        PlayerReporter reporter = player.getReporter();
        if (InnerPlayerGreyUtil.enableFilterDiffCoreCallback()) {
            // When filtering is on, a message carrying a different core address is dropped, and
            // the reporter is flagged on the main thread.
            String curAddr = player.getCorePlayerAddr();
            if (!TextUtils.equals(coreAddr, curAddr)) {
                PlayerLogger.i("NativeMessageHandler",
                        logTag,
                        "core addr not equal, message what: " + msg.what + " arg1: " + msg.arg1 + " arg2: " + msg.arg2 + " core: " + coreAddr + " cur: " + curAddr);
                postToPlayer(() -> enableCoreDiffFilter(reporter));
                return;
            }
        }
        switch (msg.what) {
            case 1:
                PlayerLogger.i("NativeMessageHandler", logTag, "MEDIA_PREPARED");
                // Sent on the calling thread rather than posted, so it can reach listeners before
                // events that are queued to the main thread.
                sendMessage(-99086, null);
                break;
            case 4:
                postToPlayer(this::notifyRenderStart);
                break;
            case 5:
                // The size goes out twice: right away as -99073 in a new Bundle, and later on the
                // main thread as -99017 in a pooled bundle.
                int width = msg.arg1;
                int height = msg.arg2;
                PlayerLogger.i("NativeMessageHandler", logTag, "MEDIA_SET_VIDEO_SIZE, w: " + width + " h: " + height);
                Bundle bundle = new Bundle();
                bundle.putInt("int_arg1", width);
                bundle.putInt("int_arg2", height);
                sendMessage(-99073, bundle);
                postToPlayer(() -> notifyVideoSize(width, height));
                break;
            case 2:
                PlayerLogger.i("NativeMessageHandler", logTag, "MEDIA_PLAYBACK_COMPLETE");
                // When the player is looping, no completed state is pushed, but the completion
                // event is still posted.
                if (!player.isLooping()) {
                    player.pushState(1, 20003);
                }
                postToPlayer(this::notifyPlaybackComplete);
                break;
            case 100:
                PlayerLogger.i("NativeMessageHandler", logTag, "MEDIA_ERROR: " + msg.arg1 + " " + msg.arg2);
                Bundle errorBundle = new Bundle();
                errorBundle.putInt("int_arg1", msg.arg1);
                errorBundle.putInt("int_arg2", msg.arg2);
                sendMessage(-99087, errorBundle);
                break;
            case 200:
                // Copied into locals so that the posted lambda captures these values and does not
                // read the Message later.
                int what = msg.arg1;
                int extra = msg.arg2;
                Object obj = msg.obj;
                String dsc = describeMediaInfo(what);
                if (!TextUtils.isEmpty(dsc)) {
                    PlayerLogger.i("NativeMessageHandler", logTag, dsc + " extra: " + extra);
                }
                // Info code 3 (rendering start) and 10001 (rotation) also raise an immediate
                // event. Every info code, including these two, is then posted for mapping in
                // dispatchMediaEvent.
                if (what == 3) {
                    sendMessage(-99072, null);
                }
                if (what == 10001) {
                    Bundle infoBundle = new Bundle();
                    infoBundle.putInt("int_data", extra);
                    sendMessage(-99074, infoBundle);
                }
                postToPlayer(() -> dispatchMediaEvent(what, extra, obj));
                break;
            case 3:
                Bundle bufferBundle = new Bundle();
                // The first argument is forwarded unchanged under "buffering_pos".
                bufferBundle.putInt("buffering_pos", msg.arg1);
                postToPlayer(() -> notifyBufferingUpdate(bufferBundle));
                break;
            case 300: {
                if (msg.obj != null) {
                    byte[] data;
                    try {
                        // The object is read as a Base64 string. If decoding fails, the trace is
                        // printed and the message is dropped. msg.obj is cleared once decoding has
                        // succeeded.
                        data = Base64.decode(String.valueOf(msg.obj), Base64.DEFAULT);
                        msg.obj = null;
                        postToPlayer(() -> cacheAudioData(reporter, data, player));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            }
            case 7:
                Object statusObj = msg.obj;
                if (statusObj instanceof Bundle) {
                    Bundle statusBundle = (Bundle) statusObj;
                    // The posted event gets its own copy of the mappings rather than the sender's
                    // bundle.
                    Bundle temp = new Bundle(statusBundle);
                    postToPlayer(() -> notifyBundleEvent(temp));
                }
                break;
            case 3000:
                if (msg.obj instanceof Bundle) {
                    // Unlike case 7, the bundle is passed on without being copied.
                    Bundle audioCacheBundle = (Bundle) msg.obj;
                    postToPlayer(() -> notifyAudioCacheUpdate(audioCacheBundle));
                }
                break;
            case 4000:
                if (msg.obj instanceof Bundle) {
                    Bundle audioCacheDurBundle = (Bundle) msg.obj;
                    postToPlayer(() -> notifyAudioCacheDuration(audioCacheDurBundle));
                }
                break;
            case 160:
                PlayerLogger.i("NativeMessageHandler", logTag, "MEDIA_EXCEPTION: " + msg.arg1 + " " + msg.arg2);
                Bundle excepBundle = new Bundle();
                excepBundle.putInt("int_arg1", msg.arg1);
                excepBundle.putInt("int_arg2", msg.arg2);
                sendMessage(-99088, excepBundle);
                break;
            default:
                // Unknown codes are only logged, and no event is raised for them.
                PlayerLogger.e("NativeMessageHandler", logTag, "Unknown message type " + msg.what);
                break;
        }
    }

    /**
     * Sets a 1.0 flag on the reporter to show that a message from another core was filtered out.
     */
    private static void enableCoreDiffFilter(PlayerReporter reporter) {
        reporter.putFloat("filter_core_diff_callback", 1.0F);
    }


    private void notifyVideoSize(int width, int height) {
        // Takes a bundle from BundlePool rather than allocating a new one as the immediate -99073
        // path does.
        Bundle bundle = BundlePool.obtain();
        bundle.putInt("int_arg1", width);
        bundle.putInt("int_arg2", height);
        sendMessage(-99017, bundle);
    }

    private void dispatchMediaEvent(int what, int extra, Object obj) {
        // PlayerEventListener may map a code to null, and then nothing is sent.
        Pair<Integer, Bundle> event = PlayerEventListener.toPlayerEvent(what, extra, obj);
        if (event != null) {
            sendMessage(event.first, event.second);
        }
    }

    private void notifyPlaybackComplete() {
        sendMessage(-99016, null);
    }

    private void notifyBufferingUpdate(Bundle bufferBundle) {
        sendMessage(-99098, bufferBundle);
    }

    private void notifyRenderStart() {
        sendMessage(-99014, null);
    }

    private void cacheAudioData(PlayerReporter reporter, byte[] data, PlayerController player) {
        // The reporter gets the decoded bytes together with the audio cache duration read from
        // player property 1005. The bytes are then sent as a data message (-77001).
        reporter.onSeiData(data, player.getProperty(1005).getLong("int64_audio_cache_dur"));
        sendMessageWithData(-77001, data, null);
    }

    private void notifyAudioCacheUpdate(Bundle audioCacheBundle) {
        sendMessageWithData(-77002, null, audioCacheBundle);
    }

    private void notifyAudioCacheDuration(Bundle audioCacheDurBundle) {
        sendMessageWithData(-77003, null, audioCacheDurBundle);
    }

    private void notifyBundleEvent(Bundle statusBundle) {
        sendMessage(-99099, statusBundle);
    }

    @Override
    public boolean onNativeInvoke(int what, Bundle bundle) {
        PlayerLogger.d("NativeMessageHandler", logTag, "onNativeInvoke:" + what);
        PlayerController player = getPlayer();
        if (player == null) {
            return false;
        }
        if (what == 0x00040000) {
            if (null != bundle) {
                String mimeType = bundle.getString("mime_type");
                int profile = bundle.getInt("profile");
                int level = bundle.getInt("level");
                String codecName = TronMediaPlayer.DefaultMediaCodecSelector.sInstance.onMediaCodecSelect(null, mimeType, profile, level);
                bundle.putString("codec_name", codecName);
            }
        }
        return true;
    }


    /**
     * Names are used only for logging. Any other code returns null, so no log line is written for
     * it.
     */
    private String describeMediaInfo(int what) {
        switch (what) {
            case 10010:
                return "MEDIA_INFO_VIDEO_FIRST_START";
            case 3:
                return "MEDIA_INFO_VIDEO_RENDERING_START";
            case 10001:
                return "MEDIA_INFO_VIDEO_ROTATION_CHANGED";
            case 701:
                return "MEDIA_INFO_BUFFERING_START";
            case 702:
                return "MEDIA_INFO_BUFFERING_END";
            case 10003:
                return "MEDIA_INFO_AUDIO_DECODED_START";
            case 10002:
                return "MEDIA_INFO_AUDIO_RENDERING_START";
            default:
                return null;
        }
    }
}
