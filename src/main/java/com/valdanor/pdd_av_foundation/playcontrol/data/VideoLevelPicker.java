/*
 * Chooses one BitStream among several quality levels of the same content, using bitrates, default
 * flags, preloader state and a bitrate choice from PlayerNetManager. pickStream serves playback,
 * and pickPreloadStream hands the choice to PlayerPreloadManager for preloading. Both first remove
 * duplicates from the input and fall back to pickDefaultStream when no choice can be made. Static
 * counters, shared by every instance and guarded by lock, track whether successive picks were
 * below the top bitrate, and their values go into the caller's report map. Four switches are read
 * from InnerPlayerGreyUtil once per instance, at construction.
 */
package com.valdanor.pdd_av_foundation.playcontrol.data;

import android.net.Uri;
import android.text.TextUtils;

import com.media.tronplayer.net.PlayerNetManager;
import com.media.tronplayer.preload.PreloadSource;
import com.media.tronplayer.util.InnerPlayerGreyUtil;
import com.valdanor.pdd_av_foundation.pddplayerkit.preload.PlayerPreloadManager;
import com.valdanor.pdd_av_fundation.pddplayer.protocol.StreamTypes;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

class VideoLevelPicker {
  private static final String TAG = "PlayerVideoLevelPicker";

  /**
   * Counts pickStream calls that pass a report map, across all instances; the running total is
   * reported as has_multi_video_level.
   */
  private static final AtomicLong multiVideoLevelCount = new AtomicLong(0);
  /**
   * Counters used by nextCounterValue; getCounter chooses among them, and vodCounter is the only
   * one used while scenarioRepEnabled is off.
   */
  private static AtomicLong vodCounter = new AtomicLong(0);
  /**
   * Held while a counter is checked and bumped, so the parity test and the increment happen as one
   * step.
   */
  public static final Object lock = new Object();
  private static AtomicLong liveCounter = new AtomicLong(0);
  private static AtomicLong liveHevcCounter = new AtomicLong(0);

  private boolean scenarioRepEnabled = InnerPlayerGreyUtil
          .isABWithMemCache("ab_picker_scnario_rep_6450", false);
  private boolean pickDefaultEnabled = InnerPlayerGreyUtil.isABWithMemCache(
                                    "ab_pick_default_6490",false);

  private boolean liveNoWifiPick = InnerPlayerGreyUtil.isABWithMemCache(
          "ab_live_nowifi_pick_6490",false);

  private boolean addDownParams = InnerPlayerGreyUtil.isABWithMemCache(
          "ab_add_down_params_6500",false);

  public VideoLevelPicker() {}

  /**
   * Returns the first entry flagged default, or null when pickDefaultEnabled is off, the list is
   * empty or no entry is flagged, so this fallback can return null even when streams exist.
   */
  private BitStream pickDefaultStream(List<BitStream> bitStreams){
     if(bitStreams != null && !bitStreams.isEmpty()){
          if(pickDefaultEnabled){
              for (BitStream stream : bitStreams) {
                     if(stream.isDefaultStream()){
                          return stream;
                      }
              }
          }
     }
     return null;
  }

  /**
     * 选择合适的流
     */
    public final BitStream pickStream(List<BitStream> streams, Map<String, Long> reportMap, int scene, int streamType,int connectType) {
        if (streams == null || streams.isEmpty()) {
            return null;
        }
        if(streams.size() == 1){
            return streams.get(0);
        }

        // Removes later duplicates by equals and keeps first-seen order; if only one distinct
        // stream remains, it is returned without further checks.
        ArrayList<BitStream> original = new ArrayList<>();

        for(BitStream bitStream : streams){
          if(!original.contains(bitStream)){
              original.add(bitStream);
          }
        }

        if(original.size() == 1){
            return original.get(0);
        }

        int maxBitrate = Integer.MIN_VALUE;
        ArrayList<Integer> bitarray = new ArrayList<>();
        int count =0;
        // Starts as the first stream and moves to each stream flagged default, so the last flagged
        // one wins here, while pickDefaultStream returns the first flagged one.
        BitStream defaultStream = original.get(0);
        BitStream cacheStream = null;
        for (BitStream stream : original) {
            // One zero bitrate abandons bitrate-based picking for the whole list.
            if(stream.getBitrate() == 0){
                return pickDefaultStream(streams);
            }
            bitarray.add(stream.getBitrate());
            if(stream.isDefaultStream()){
                  defaultStream = stream;
            }
            count++;
            if(stream.getBitrate() > maxBitrate){
                 maxBitrate = stream.getBitrate();
            }
            PlayerLogger.i(TAG,"","level " + count + " "+ stream.getBitrate() +" "+stream.getPlayUrl());

            // Only for non-live stream types, the first stream the preloader reports as in use is
            // remembered; a null answer counts as not in use.
            if(cacheStream == null && !StreamTypes.isLive(streamType)){
              Boolean cache = PlayerPreloadManager.getInstance().isUsedByPreloader(stream.getPlayUrl());
              if(cache !=null && cache){
                PlayerLogger.i(TAG,"","level " + count + " is cached "+ stream.getBitrate()+" "+stream.getPlayUrl());
                cacheStream = stream;
              }
            }
        }

       boolean triggerDefault = false;

       if(reportMap != null){
            long count_level = multiVideoLevelCount.addAndGet(1);
            if(count_level > 0) {
                reportMap.put("has_multi_video_level", count_level);
            }
         }
         // When the default stream is below the top bitrate it is returned at once, unless
         // liveNoWifiPick is on; then picking goes on with triggerDefault passed to the network
         // manager as 1, and the query-parameter step is skipped.
         if(pickDefaultEnabled){
            if(defaultStream.getBitrate() < maxBitrate){
                PlayerLogger.i(TAG,"","default low level:"+defaultStream.getBitrate());
                if(!liveNoWifiPick){
                   return defaultStream;
                }
                triggerDefault = true;
            }
         }
         // A stream in use by the preloader wins over the network choice; with levels 800, 1500
         // and 3000 and the 1500 stream in use, 1500 is returned and counted as a low pick.
         if(cacheStream != null){
        if (reportMap != null) {
          long beforePick = getCounter(scene, streamType).get();
          long afterPick = nextCounterValue(scene, streamType, cacheStream.getBitrate() < maxBitrate);
          reportMap.put("picked_low_video_level", afterPick);
          reportMap.put("picked_level_changed",
              beforePick == afterPick ? 1L : 0L);
        }
        return cacheStream;
       }

       // The network manager gets the deduplicated bitrate list and returns the bitrate to use; 0
       // means no choice and leads to the default fallback.
       PlayerNetManager playerNetManager = PlayerNetManager.getInstance();
       int pick =  playerNetManager.getCurNetMatchBitrate(bitarray,scene,streamType,connectType,triggerDefault?1:0 );
       if(pick == 0){
           return pickDefaultStream(streams);
       }
       // Matches the chosen bitrate against the input list rather than the deduplicated one and
       // takes the first stream with that bitrate; no match falls through to pickDefaultStream.
       for (BitStream stream : streams){
              if(stream.getBitrate() == pick){
                 PlayerLogger.i(TAG,"","pick bitrate :"+pick+" url:"+stream.getPlayUrl());
                 if (reportMap != null) {
                   long beforePick = getCounter(scene, streamType).get();
                   long afterPick = nextCounterValue(scene, streamType, pick < maxBitrate);
                   reportMap.put("picked_low_video_level", afterPick);
                   // The changed flag is 1 when the counter did not move and 0 when it did.
                   reportMap.put("picked_level_changed",
                           beforePick == afterPick ? 1L : 0L);
                 }
                 // AB下发才在最终的的url添加参数
                 if(addDownParams && StreamTypes.isLive(streamType)
                   && pick < maxBitrate && !triggerDefault){
                      return appendQueryParam(stream);
                 }else{
                   return stream;
                 }
              }
        }
        return pickDefaultStream(streams);
    }

       /**
        * Removes duplicates and rejects zero bitrates as pickStream does, then wraps each stream
        * in a PreloadSource at the same index, so the position PlayerPreloadManager returns maps
        * straight back into original; an out-of-range position falls back to pickDefaultStream.
        */
       public final BitStream pickPreloadStream(List<BitStream> streams, Map<String, Long> reportMap, int scene, int streamType) {

        if (streams == null || streams.isEmpty()) {
            return null;
        }
        if (streams.size() == 1) {
            return streams.get(0);
        }

        ArrayList<BitStream> original = new ArrayList<>();

        for (BitStream bitStream : streams) {
            if (!original.contains(bitStream)) {
                original.add(bitStream);
            }
        }

        if (original.size() == 1) {
            return original.get(0);
        }
        List<PreloadSource> formatStreams = new ArrayList<>();
        for (BitStream stream : original) {
            if (stream.getBitrate() == 0) {
                return pickDefaultStream(streams);
            }
            formatStreams.add(new PreloadSource(stream.getPlayUrl(), stream.getBitrate(),0,0));
        }

        int position = PlayerPreloadManager.getInstance().pickBestStream(formatStreams,scene,streamType,reportMap);
        if(position < 0 || position >= original.size()){
           return pickDefaultStream(streams);
        }
        return original.get(position);
    }

    /**
     * Scenes 2 and 3 use liveHevcCounter, and other live stream types use liveCounter, each only
     * while scenarioRepEnabled is on; everything else shares vodCounter.
     */
    private AtomicLong getCounter(int scene,int streamType){
        if(scene == 2 || scene == 3){
           return scenarioRepEnabled ? liveHevcCounter : vodCounter;
        }else if(StreamTypes.isLive(streamType)){
          return scenarioRepEnabled ? liveCounter : vodCounter;
        }else{
          return vodCounter;
        }
    }


    /**
     * Parity records the last pick: odd means low, even means not low, and the counter moves only
     * when the pick flips. From 0, a low pick gives 1 and another low pick stays at 1; a full-rate
     * pick then gives 2, and a further full-rate pick stays at 2.
     */
    private long nextCounterValue(int scene, int streamType, boolean low){
        long value = 0;
        synchronized (lock) {
          AtomicLong scenarioCounter = getCounter(scene, streamType);
            if(scenarioCounter.get() == 0){
                if(low){
                    value = scenarioCounter.incrementAndGet();
                }else{
                    value = scenarioCounter.get();
                }
            }else if(scenarioCounter.get() % 2 == 0){
                if(low){
                    value = scenarioCounter.incrementAndGet();
                }else{
                    value = scenarioCounter.get();
                }
            }else{
                if(low){
                    value = scenarioCounter.get();
                }else{
                    value = scenarioCounter.incrementAndGet();
                }
            }
          }
          return value;
        }


  /**
   * Adds the DSHFT parameter with value 1 when the URL lacks it, building a new BitStream through
   * the stream's builder; an empty URL, or one that already has the parameter, returns the stream
   * passed in.
   */
  public BitStream appendQueryParam(BitStream bitStream) {
    if (!TextUtils.isEmpty(bitStream.getPlayUrl())) {
      Uri uri = Uri.parse(bitStream.getPlayUrl());
      if (TextUtils
          .isEmpty(uri.getQueryParameter(BitStream.DetectParam.DSHFT.paramName))) {
        Uri newUri = uri.buildUpon()
            .appendQueryParameter(BitStream.DetectParam.DSHFT.paramName, "1")
            .build();
        String newUrl = newUri.toString();
        bitStream = bitStream.getBuilder()
            .setPlayUrl(newUrl)
            .build();
      }
    }
    return bitStream;
  }

}
