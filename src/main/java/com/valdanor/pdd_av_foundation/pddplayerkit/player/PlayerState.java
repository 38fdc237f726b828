/*
 * Holds the mutable state one player reads and writes: flags for the prepare, render and surface
 * steps, a queue of requested target states, bitrate and buffering stats, and a nested VideoState
 * with size, rotation, position, volume, source, audio format and error code. The size getters
 * swap width and height when rotation is 90 or 270, so callers get the displayed orientation,
 * while getRealVideoWidth and getReadlVideoHeight give the decoded dimensions. Several reset
 * methods each clear a different subset of fields, and cloneNew copies a chosen subset into a
 * fresh instance. Nothing here synchronizes; only a few fields are volatile.
 */
package com.valdanor.pdd_av_foundation.pddplayerkit.player;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;

import com.media.tronplayer.TronMediaMeta;
import com.valdanor.pdd_av_foundation.pddplayerkit.data.DataSource;
import com.valdanor.pdd_av_foundation.pddplayerkit.event.BundlePool;
import com.valdanor.pdd_av_foundation.pddplayerkit.capability.StateObservable;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerLogger;

import java.util.LinkedList;

public class PlayerState {
  private static final String TAG = "PlayerState";
  private boolean mIsNeedPrepare;
  private boolean mHasStartVideoRender;
  private boolean mNeedBinderSurfaceToStart;
  /**
   * Every video value lives in this one object; getVideoState hands out the live instance, so
   * changes made through it are seen by the accessors here.
   */
  private volatile VideoState mVideoState;
  private long mVideoFastForwardDuarion;
  /**
   * Stack of requested target states: push inserts at the head, so getFirst in pushTargetState
   * sees the most recently pushed value.
   */
  private LinkedList<Integer> mTargetStates;
  private boolean mNeedChangeConfig;
  /**
   * Null when either rate passed to setBestBitrate was zero; otherwise it holds the (current,
   * best) pair narrowed to int.
   */
  private Pair<Integer, Integer> mBitrateFitPair;
  private long mFirstBufferingAverageSpeed = 0;
  private volatile boolean mInitialized;
  private boolean mViewSurfaceReady = false;
  private boolean mHasVideoDisplayed = false;
  private boolean mFastOpen = false;
  private boolean mLockFastOpen = false;
  /**
   * Set by setDataSource when a replacing source has a different URL; only setUrlUpdated clears it
   * again.
   */
  private boolean mUrlUpdated = false;
  private boolean mRenderFstFrameWhenStop = false;
  private boolean mEnableAutoSnapShot = false;
  private boolean mAudioFocusLowestOwner = false;
  private long mFirstFrameTime = 0;
  private boolean mNeedReportViewSurfaceGap = false;
  private int mAudioFocusPriorty = 0;
  private float mAbnormalStallDuration;
  private boolean isGiftPlayer;
  private boolean outRoomNoPermission;
  private int liveRealScene;
  private StateObservable invisibleCheck;

  /**
   * mVideoState, mInitialized and this flag are volatile, so a write on one thread is visible to a
   * later read on another without locking; the other fields of this class carry no such guarantee.
   */
  private volatile boolean mIsUserDataEnable;

  public PlayerState() {
    mInitialized = false;
    mVideoState = new VideoState();
    mTargetStates = new LinkedList<>();
  }

  public boolean isNeedPrepare() {
    return mIsNeedPrepare;
  }

  public void setNeedPrepare(boolean needPrepare) {
    mIsNeedPrepare = needPrepare;
  }

  public void setSurfaceSize(int width, int height) {
    mVideoState.surfaceWidth = width;
    mVideoState.surfaceHeight = height;
  }

  public float getAbnormalStallDuration() {
    return mAbnormalStallDuration;
  }

  public boolean isDelayDetach() {
    return false;
  }

  /**
   * Reads the decoded size from the bundle keys int_arg1 and int_arg2; a missing key yields 0 from
   * Bundle.getInt. The stored size is unrotated.
   */
  public void parseVideoSize(Bundle bundle){
    mVideoState.videoWidth = bundle.getInt("int_arg1");
    mVideoState.videoHeight = bundle.getInt("int_arg2");
    PlayerLogger.d(TAG,"", "onVideoSizeChange : videoWidth = " + mVideoState.videoWidth + ", videoHeight = " + mVideoState.videoHeight);
  }

  /**
   * Fills the caller's bundle after clearing it, or one taken from BundlePool when null is passed,
   * with the size as displayed: for a 1920x1080 video at rotation 90 it writes int_arg1=1080 and
   * int_arg2=1920, and at 0 or 180 the stored order is kept.
   */
  public Bundle getVideoRealDisplaySizeBundle(Bundle bundle){
    if(bundle != null){
      bundle.clear();
    } else {
      bundle = BundlePool.obtain();
    }

    int rotation = getVideoRotation();

    if (rotation == 90 || rotation == 270) {
      bundle.putInt("int_arg1", mVideoState.videoHeight);
      bundle.putInt("int_arg2", mVideoState.videoWidth);
    } else {
      bundle.putInt("int_arg1", mVideoState.videoWidth);
      bundle.putInt("int_arg2", mVideoState.videoHeight);
    }

    return bundle;
  }

  public void setDelayDetach(boolean isDelay){}

  public long getVideoFastForwardDuarion() {
    return mVideoFastForwardDuarion;
  }

  public void setVideoFastForwardDuration(long mVideoFastForwardDuarion) {
    this.mVideoFastForwardDuarion = mVideoFastForwardDuarion;
  }

  /**
   * Returns the displayed width by swapping in the stored height for quarter-turn rotations; any
   * rotation other than exactly 90 or 270, for example -90 or 450, keeps the stored order.
   */
  public int getVideoWidth() {
    int rotation = getVideoRotation();
    if (rotation == 90 || rotation == 270) {
      return mVideoState.videoHeight;
    }
    return mVideoState.videoWidth;
  }

  public int getVideoHeight() {
    int rotation = getVideoRotation();
    if (rotation == 90 || rotation == 270) {
      return mVideoState.videoWidth;
    }
    return mVideoState.videoHeight;
  }

  public LinkedList<Integer> getPlayerStateList() {
    return null;
  }

  /**
   * Raw decoded width, ignoring rotation; getReadlVideoHeight is its counterpart.
   */
  public int getRealVideoWidth(){
    return mVideoState.videoWidth;
  }

  public int getReadlVideoHeight() {
    return  mVideoState.videoHeight;
  }

  public void setRotation(int rotation) {
    mVideoState.rotation = rotation;
  }

  public int getVideoRotation() {
    return mVideoState.rotation;
  }

  public void setVideoSize(int videoWidth, int videoHeight) {
    mVideoState.videoWidth = videoWidth;
    mVideoState.videoHeight = videoHeight;
  }

  public void setHasStartRender(boolean hasStartRender) {
    mHasStartVideoRender = hasStartRender;
  }

  public boolean hasStartVideoRender() {
    return mHasStartVideoRender;
  }

  /**
   * Compares the unrotated video size with the surface, so a 1080x1920 surface showing a 1920x1080
   * video at rotation 90 still gives false.
   */
  public boolean isVideoAndSurfaceSizeEqual() {
    return mVideoState.surfaceWidth == mVideoState.videoWidth &&
        mVideoState.surfaceHeight == mVideoState.videoHeight;
  }

  public long getCurrentPosition() {
    return mVideoState.currentPosition;
  }

  public void setCurrentPosition(long position) {
    mVideoState.currentPosition = position;
  }

  public void setVolume(float leftVolume, float rightVolume) {
    mVideoState.leftVolume = leftVolume;
    mVideoState.rightVolume = rightVolume;
  }

  public float getLeftVolume() {
    return mVideoState.leftVolume;
  }

  public float getRightVolume() {
    return mVideoState.rightVolume;
  }

  public DataSource getDataSource() {
    return mVideoState.dataSource;
  }

  /**
   * True when no source is set or the source has a null URL.
   */
  public boolean isDataSourceEmpty() {
    return mVideoState.dataSource == null || mVideoState.dataSource.getUrl() == null;
  }

  /**
   * Flags mUrlUpdated only when both the old and the new source exist and their URLs differ, with
   * TextUtils.equals treating two nulls as equal; setting the first source or clearing to null
   * never flags, and the flag stays set until setUrlUpdated(false).
   */
  public void setDataSource(DataSource dataSource) {
    if(dataSource != null && mVideoState.dataSource != null &&
        !TextUtils.equals(dataSource.getUrl(), mVideoState.dataSource.getUrl())) {
      mUrlUpdated = true;
    }
    mVideoState.dataSource = dataSource;
  }

  /**
   * Builds a fresh PlayerState with the prepare flag, sizes, rotation, position, volume, source,
   * audio format, error code and render flag; the other flags, the target-state queue, the bitrate
   * pair and the loop setting start at their defaults.
   */
  public PlayerState cloneNew() {
    PlayerState newPlayerState = new PlayerState();
    newPlayerState.setNeedPrepare(mIsNeedPrepare);
    newPlayerState.setVideoSize(mVideoState.videoWidth, mVideoState.videoHeight);
    newPlayerState.setSurfaceSize(mVideoState.surfaceWidth, mVideoState.surfaceHeight);
    newPlayerState.setRotation(mVideoState.rotation);
    newPlayerState.setCurrentPosition(mVideoState.currentPosition);
    newPlayerState.setVolume(mVideoState.leftVolume, mVideoState.rightVolume);
    // The new instance has no previous source, so this never raises mUrlUpdated on the copy.
    newPlayerState.setDataSource(mVideoState.dataSource);
    // setAudioFormat stores its own copy and ignores null, so the copy shares no
    // AudioTrackOutFormat with this state.
    newPlayerState.setAudioFormat(mVideoState.audioFormat);
    newPlayerState.setErrorCode((int) mVideoState.errorCode);
    newPlayerState.setHasStartRender(mHasStartVideoRender);
    return newPlayerState;
  }

  /**
   * Clears only render and surface-gap bookkeeping; sizes, source, target states and the other
   * flags keep their values.
   */
  public void reInitState() {
    mHasStartVideoRender = false;
    mNeedBinderSurfaceToStart = false;
    mFirstFrameTime = 0;
    mNeedReportViewSurfaceGap = false;
  }

  /**
   * Reset external states
   */
  public void resetExternalState() {
    // Only these two flags are reset; mLockFastOpen keeps its value.
    mFastOpen = false;
    mAudioFocusLowestOwner = false;
  }

  public void resetState() {
    // With rotation back at 0, getVideoWidth and getVideoHeight return the stored order again.
    mVideoState.errorCode = 0;
    mVideoState.rotation = 0;
  }

  public void setNeedBinderSurfaceToStart(boolean needBinderSurfaceToStart) {
    mNeedBinderSurfaceToStart = needBinderSurfaceToStart;
  }

  public boolean isNeedBinderSurfaceToStart() {
    return mNeedBinderSurfaceToStart;
  }

  public void setAudioFormat(AudioTrackOutFormat format) {
    // Stores a copy rather than the caller's object; null leaves the current format unchanged.
    if(null == format) {
      return;
    }
    mVideoState.audioFormat = new AudioTrackOutFormat(format.channel, format.sampleRate, format.bitDepth);
  }

  public void setSteamInfo(Bundle steamBundle) {
    // A null bundle, an unparsable bundle or one without an audio stream all leave the current
    // audio format unchanged; only the audio stream's metadata is used.
    if(steamBundle == null) {
      return;
    }
    PlayerLogger.i(TAG, "", "bundle is " + steamBundle.toString());
    TronMediaMeta parsedInfo = TronMediaMeta.parse(steamBundle);
    if(parsedInfo != null && parsedInfo.mAudioStream != null) {
      mVideoState.audioFormat = new AudioTrackOutFormat(parsedInfo.mAudioStream.mMeta);
    }
  }

  public AudioTrackOutFormat getAudioFormat() {
    return mVideoState.audioFormat;
  }

  public void setErrorCode(int code) {
    mVideoState.errorCode = code;
  }

  public long getErrorCode() {
    return mVideoState.errorCode;
  }

  public void setBestBitrate(long cur, long best) {
    // A zero on either side clears the pair. Example: cur 800000 and best 1200000 store (800000,
    // 1200000); values beyond the int range wrap when narrowed.
    if (cur == 0 || best == 0) {
      mBitrateFitPair = null;
    } else {
      PlayerLogger.i(TAG, "", "best bitrate pair is cur: "+cur + " best: " + best);
      mBitrateFitPair = Pair.create((int) cur, (int)best);
    }
  }

  public Pair<Integer, Integer> getBestBitrate() {
    return mBitrateFitPair;
  }

  public void setFirstBufferingSpeed(long speed) {
    mFirstBufferingAverageSpeed = speed;
  }

  public long getFirstBufferingSpeed() {
    return mFirstBufferingAverageSpeed;
  }

  public boolean isViewSurfaceReady() {
    return mViewSurfaceReady;
  }

  public void setViewSurfaceReady(boolean isSurfaceReady) {
    mViewSurfaceReady = isSurfaceReady;
  }

  /**
   * Once -20005 is at the head of the queue, further target states are ignored;
   * pushing -20002 clears the queue first.
   */
  public void pushTargetState(int state) {
    // The blocking check and the clear only run on a non-empty queue, so an empty queue takes the
    // new state as is.
    if (!mTargetStates.isEmpty()) {
      int first = mTargetStates.getFirst();
      if (first == -20005) {
        return;
      }

      if (state == -20002) {
        // Clearing before the push leaves -20002 as the only entry.
        mTargetStates.clear();
      }
    }
    // Example: pushing A, then -20005, then B leaves [-20005, A], because B arrives while -20005
    // is at the head.
    mTargetStates.push(state);
  }

  public boolean hasTargetState(int targetState) {
    // Searches the whole queue, not only the head, so a state still counts after newer states are
    // pushed on top of it.
    return (!mTargetStates.isEmpty()) && mTargetStates.contains(targetState);
  }

  public boolean getHasVideoDisplayed() {
    return mHasVideoDisplayed;
  }

  public void setHasVideoDisplayed(boolean videoDisplayed) {
    mHasVideoDisplayed = videoDisplayed;
  }

  public boolean getFastOpen() {
    return mFastOpen;
  }

  public boolean getLockFastOpen() { return mLockFastOpen;}

  public void setFastOpen(boolean fastOpen) {
    mFastOpen = fastOpen;
  }

  public void setLockFastOpen(boolean lockFastOpen) {
    mLockFastOpen = lockFastOpen;
  }

  public void setNeedChangeConfig(boolean needChangeConfig) {
    mNeedChangeConfig = needChangeConfig;
  }

  public boolean getNeedChangeConfig() {
    return mNeedChangeConfig;
  }

  public boolean getUrlUpdated() {
    return mUrlUpdated;
  }

  public void setUrlUpdated(boolean urlUpdated) {
    mUrlUpdated = urlUpdated;
  }

  public boolean isRenderFstFrameWhenStop() {
    return mRenderFstFrameWhenStop;
  }

  public void setRenderFstFrameWhenStop(boolean mRenderFstFrameWhenStop) {
    this.mRenderFstFrameWhenStop = mRenderFstFrameWhenStop;
  }

  public boolean getEnableAutoSnapShot() {
    return mEnableAutoSnapShot;
  }

  public void setEnableAutoSnapShot(boolean mEnableAutoSnapShot) {
    this.mEnableAutoSnapShot = mEnableAutoSnapShot;
  }

  public boolean isAudioFocusLowestOwner() {
    return mAudioFocusLowestOwner;
  }

  public void setAudioFocusLowestOwner(boolean mAudioFocusLowestOwner) {
    this.mAudioFocusLowestOwner = mAudioFocusLowestOwner;
  }

  public long getFirstFrameTime() {
    return mFirstFrameTime;
  }

  public void setFirstFrameTime(long mFirstFrameTime) {
    this.mFirstFrameTime = mFirstFrameTime;
  }

  public boolean needReportViewSurfaceGap() {
    return mNeedReportViewSurfaceGap;
  }

  public void setNeedReportViewSurfaceGap(boolean mNeedReportViewSurfaceGap) {
    this.mNeedReportViewSurfaceGap = mNeedReportViewSurfaceGap;
  }

  public void setAudioFocusPriorty(int focusPriorty) {
    mAudioFocusPriorty = focusPriorty;
  }

  public int getAudioFocusPriorty() {
    return mAudioFocusPriorty;
  }

  public void setBufferPercentage(long bufferPercentage){
    mVideoState.bufferPercentage = bufferPercentage;
  }

  public long getBufferPercentage(){
    return mVideoState.bufferPercentage;
  }

  public void setIsUserDataEnable(boolean userDataEnable) {
    mIsUserDataEnable = userDataEnable;
  }

  public boolean isIsUserDataEnable() {
    return mIsUserDataEnable;
  }

  public void setInitialized(boolean initialized) {
    this.mInitialized = initialized;
  }

  public boolean isInitialized() {
    return mInitialized;
  }

  public void setLoop(boolean loop) {
    this.mVideoState.loop = loop;
  }

  public boolean isLoop() {
    return this.mVideoState.loop;
  }

  public VideoState getVideoState(){
    return mVideoState;
  }

  public boolean isGiftPlayer() {
    return isGiftPlayer;
  }

  public void setGiftPlayer(boolean giftPlayer) {
    isGiftPlayer = giftPlayer;
  }

  public boolean isOutRoomNoPermission() {
    return outRoomNoPermission;
  }

  public void setOutRoomNoPermission(boolean outRoomNoPermission) {
    this.outRoomNoPermission = outRoomNoPermission;
  }

  public int getLiveRealScene() {
    return liveRealScene;
  }

  public void setLiveRealScene(int liveRealScene) {
    this.liveRealScene = liveRealScene;
  }

  public StateObservable getInvisibleCheck() {
    return invisibleCheck;
  }

  public void setInvisibleCheck(StateObservable invisibleCheck) {
    this.invisibleCheck = invisibleCheck;
  }

  /**
   * Audio output parameters (channel count, sample rate, bit depth) that never change after
   * construction.
   */
  public static class AudioTrackOutFormat {
    private int channel;
    private int sampleRate;
    private int bitDepth;

    public AudioTrackOutFormat(int channel, int sampleRate, int bitDepth) {
      this.channel = channel;
      this.sampleRate = sampleRate;
      this.bitDepth = bitDepth;
    }

    public AudioTrackOutFormat(Bundle bundle){
      // Reads channels and sample_rate from the stream metadata bundle through
      // TronMediaMeta.getIntFromStringVal, passing 2 and 44100 as its fallbacks; the bit depth is
      // fixed at 16 whatever the stream says.
      this.channel = TronMediaMeta.getIntFromStringVal(bundle, "channels", 2);
      this.sampleRate = TronMediaMeta.getIntFromStringVal(bundle, "sample_rate", 44100);
      this.bitDepth = 16;
    }

    public int getChannel() {
      return channel;
    }

    public int getSampleRate() {
      return sampleRate;
    }

    public int getBitDepth() {
      return bitDepth;
    }
  }

  /**
   * Holder of per-video values in public fields; PlayerState's accessors and callers of
   * getVideoState write to it directly. Volumes start at 1, every other field at zero, null or
   * false.
   */
  public static class VideoState{
    public volatile int videoWidth;
    public volatile int videoHeight;

    public int rotation;

    public int surfaceWidth;
    public int surfaceHeight;

    public long currentPosition;
    public float leftVolume = 1f;
    public float rightVolume = 1f;

    public DataSource dataSource;
    public AudioTrackOutFormat audioFormat;

    public long bufferPercentage;
    public long errorCode;
    public volatile boolean loop = false;

    /**
     * Copies every field; audioFormat is duplicated into a new object while dataSource is shared
     * by reference, so both copies point to the same DataSource.
     */
    public VideoState clone(){
      VideoState videoState = new VideoState();
      videoState.videoWidth = this.videoWidth;
      videoState.videoHeight = this.videoHeight;
      videoState.rotation = this.rotation;
      videoState.surfaceWidth = this.surfaceWidth;
      videoState.surfaceHeight = this.surfaceHeight;
      videoState.currentPosition = this.currentPosition;
      videoState.leftVolume = this.leftVolume;
      videoState.rightVolume = this.rightVolume;
      videoState.errorCode = this.errorCode;
      if(null != audioFormat) {
        videoState.audioFormat = new AudioTrackOutFormat(audioFormat.channel, audioFormat.sampleRate, audioFormat.bitDepth);
      }
      videoState.loop = this.loop;
      videoState.bufferPercentage = this.bufferPercentage;
      videoState.dataSource = this.dataSource;
      return videoState;
    }
  }
}
