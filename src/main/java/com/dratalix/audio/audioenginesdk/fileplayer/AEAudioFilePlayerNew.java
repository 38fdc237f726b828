/*
 * Decodes an audio file on a background thread into a circular PCM buffer and plays it through
 * AEAudioRender, with AudioTempo applied on the way out. initWithFilePath opens the demuxer and
 * sizes the buffer and tempo stage from the file's sample rate and channel count, so it must run
 * before start, seekTo, getDuration or setPlayRatio. start launches threadRunnable on the thread
 * pool as producer and installs a render callback as consumer; the two share pcmBuffer_ and use
 * its monitor to wake each other. keepAlive ends the producer, playing_ gates the consumer, and
 * isFinish tells the consumer that a non-looping file has been fully decoded.
 */
package com.dratalix.audio.audioenginesdk.fileplayer;

import android.os.Process;
import android.os.SystemClock;
import android.util.Log;

import com.dratalix.audio.audioenginesdk.AEAudioFileDemurer;
import com.dratalix.audio.audioenginesdk.AEAudioRender;
import com.dratalix.audio.audioenginesdk.AECircularBuffer;
import com.dratalix.audio.audioenginesdk.AudioEngineAPI;
import com.dratalix.audio.audioenginesdk.IAEAudioRender;
import com.dratalix.audio.audioenginesdk.effect.AudioTempo;
import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.executor.ThreadName;
import com.valdanor.pinduoduo.executor.ThreadPoolManager;

import java.nio.ByteBuffer;

public class AEAudioFilePlayerNew {

  private static final String TAG = "audio_engine_playerNew";
  private boolean isSoLoad_ = false;

  private AEAudioFileDemurer demurer_;
  private AEAudioRender render_;
  private AudioTempo tempo_;

  /**
   * Optional listener; with the no-argument constructor it is null, and start, finish and error
   * events are not sent.
   */
  private IAEAudioFilePlayerEven even_;

  private int sampleRate_;
  private int channel_;
  /**
   * Read by the render callback; while it is false the callback writes nothing and returns 0,
   * which is how pause works.
   */
  private boolean playing_ = false;
  /**
   * Set by the decoding thread once a non-looping file is fully decoded; the render callback
   * reports finish only after the buffer has also run dry.
   */
  boolean isFinish = false;

  private DemurerThread demurerThread_;
  ByteBuffer inputs_ = null;
  private static final long THREAD_JOIN_TIMEOUT_MS = 2000;

  private AECircularBuffer pcmBuffer_;
  /**
   * Decode position in milliseconds that the next start seeks to; seekTo sets it, and it is reset
   * to 0 when a looping file wraps.
   */
  private long position_ = 0;
  /**
   * Makes onAudioStart fire on the first callback that runs while playing_ is true; nothing in
   * this class sets it back to true.
   */
  boolean isFirstFrame_ = true;
  boolean loop_ = false;

  public AEAudioFilePlayerNew() {
    isSoLoad_ = AudioEngineAPI.loadLibrariesOnce(null);
    if (!isSoLoad_) {
      return;
    }
    even_ = null;
  }

  public AEAudioFilePlayerNew(IAEAudioFilePlayerEven even) {
    isSoLoad_ = AudioEngineAPI.loadLibrariesOnce(null);
    if (!isSoLoad_) {
      return;
    }
    even_ = even;
  }

  public int initWithFilePath(String filepath, boolean loop)
      throws InterruptedException {
    if (!isSoLoad_) {
      return -1;
    }
    demurer_ = null;
    demurer_ = new AEAudioFileDemurer();
    int status = demurer_.initWithFilePath(filepath);
    if (status < 0) {
      // A demuxer status of -1 is reported as AUDIO_PLAYER_FILE_ERROR (-3) and -2 as
      // AUDIO_PLAYER_FILE_NOT_EXIT (-5); any other negative status is returned without a callback.
      // In every case the raw status is what gets returned.
      if (status == -1) {
        if (even_ != null) {
          even_.onAudioError(AEAudioFilePlayerStatus.AUDIO_PLAYER_FILE_ERROR);
        }
      } else if (status == -2) {
        if (even_ != null) {
          even_.onAudioError(AEAudioFilePlayerStatus.AUDIO_PLAYER_FILE_NOT_EXIT);
        }
      }
      return status;
    }
    sampleRate_ = demurer_.getSampleRate();
    channel_ = demurer_.getChannel();
    // Buffer size in bytes is rate × 2 × channels × 2; for 44100 Hz stereo that is 352800 bytes,
    // or two seconds of audio at two bytes per sample.
    int packetsize = sampleRate_ * 2 * channel_ * 2;
    pcmBuffer_ = new AECircularBuffer(packetsize);
    tempo_ = new AudioTempo(sampleRate_, channel_);
    loop_ = loop;
    Log.i(TAG, "samplerate:" + sampleRate_ + ",channel:" + channel_);
    return status;
  }

  public void start()
      throws InterruptedException {
    if (!isSoLoad_) {
      return;
    }

    // Set before the thread starts so that its loop does not exit at once after an earlier stop.
    keepAlive = true;
    ThreadPoolManager.getInstance().startTypeThread(ThreadName.AudioEngine, threadRunnable);
    Logger2.info(TAG, "thread pool");

    // Restores the position saved by seekTo or reset by looping; position_ starts at 0.
    demurer_.seekToPosition(position_);

    // A render from an earlier start is stopped before it is replaced, so the old output ends
    // before the new one is created.
    if (render_ != null) {
      render_.stopPlay();
    }
    // The render is given channels × 1024 × 2 × 10 bytes, which is 20480 for stereo, the same
    // figure the decoding thread keeps free in pcmBuffer_.
    render_ = new AEAudioRender(sampleRate_, channel_, false, channel_ * 1024 * 2 * 10);
    Logger2.info(TAG, "sampleRate:" + sampleRate_ + ",channel:" + channel_);
    render_.setUpDataCallback(new IAEAudioRender() {
      @Override
      public int onAudioRenderData(ByteBuffer out) {
        if (!playing_) {
          return 0;
        }
        int outSize = 0;
        if (isFirstFrame_) {
          isFirstFrame_ = false;
          if (even_ != null) {
            even_.onAudioStart();
          }
        }
        // Each callback asks the buffer for channels × 2048 bytes, 4096 for stereo; the scratch
        // buffer is reallocated only when that size changes.
        int capacity = channel_ * 2048;
        if (inputs_ == null || inputs_.capacity() != capacity) {
          inputs_ = ByteBuffer.allocate(capacity);
        }

        if (pcmBuffer_.Read(inputs_.array(), inputs_.capacity())) {
          ByteBuffer outBuffer = tempo_.process(inputs_);
          out.rewind();
          out.put(outBuffer);
          outSize = outBuffer.limit();
          // Wake the decoding thread so it refills the buffer.
          synchronized (pcmBuffer_) {
            pcmBuffer_.notify();
          }
        } else {
          // If Read fails after decoding has ended, the listener gets onAudioFinished and -1 is
          // returned; without a listener, or while decoding is still running, 0 is returned.
          if (isFinish) {
            if (even_ != null) {
              even_.onAudioFinished();
              return -1;
            }
          } else {
            Logger2.info(TAG, "pcmBuffer read fail");
          }
        }

        return outSize;
      }
    });
    render_.starPlay();
    // Set only after starPlay, so callbacks that arrive before then return 0.
    playing_ = true;
    // Blocks for up to 200 ms, or until the decoding thread notifies after a fill, which gives the
    // buffer time to fill before start returns; wait must hold the monitor, hence the synchronized
    // block.
    synchronized (pcmBuffer_) {
      pcmBuffer_.wait(200);
    }
  }

  /**
   * Volatile because stopThread writes it from the caller's thread while the decoding thread polls
   * it.
   */
  private volatile boolean keepAlive = true;
  // Decodes the file into pcmBuffer_ while it has room, then waits for the renderer.
  private Runnable threadRunnable = new Runnable() {
    @Override
    public void run() {
      Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
      while (keepAlive) {

        // Keeps decoding while more than channels × 1024 × 2 × 10 bytes are free (20480 for
        // stereo), then drops out of this loop to wait.
        while (keepAlive && pcmBuffer_.GetFreeSize() > channel_ * 1024 * 2 * 10) {
          byte[] bytes = demurer_.readData();
          int ret = pcmBuffer_.Write(bytes, bytes.length);
          if (ret != bytes.length) {
            Logger2.info(TAG, "pcmBuffer write error");
          }
          // Without loop, decoding ends and isFinish is set for the renderer. With loop, the
          // decoder restarts at 0 and PCM still buffered is kept for playback.
          if (demurer_.isFinish()) {
            if (!loop_) {
              keepAlive = false;

              isFinish = true;
            } else {
              position_ = 0;
              demurer_.seekToPosition(0);
            }

          }
        }

        if (!keepAlive) {
          break;
        }

        // First notifies any waiter in start, then sleeps for up to 200 ms or until the render
        // callback notifies after a read.
        try {
          synchronized (pcmBuffer_) {
            pcmBuffer_.notify();
          }
          synchronized (pcmBuffer_) {
            pcmBuffer_.wait(200);
          }
        } catch (InterruptedException e) {
          e.printStackTrace();
        }

      }
    }
  };

  private class DemurerThread extends Thread {

    public DemurerThread(String threadName) {
      super(threadName);
    }

    @Override
    public void run() {
      threadRunnable.run();
    }

  }

  /**
   * stopThread clears keepAlive, and the decoding thread leaves its loop at its next check, at the
   * latest after its 200 ms wait. The render is stopped and dropped, and a later start builds a
   * new one.
   */
  public void stop() {
    if (!isSoLoad_) {
      return;
    }
    stopThread();
    if (demurerThread_ != null) {
      if (!joinUninterruptibly(demurerThread_, THREAD_JOIN_TIMEOUT_MS)) {
        Logger2.error(TAG, "Join of AudioTrackThread timed out.");
      }
      demurerThread_ = null;
    }

    if (render_ != null) {
      render_.stopPlay();
      render_ = null;
    }
  }

  /**
   * Waits up to timeoutMs in total, retrying with the time left after each interrupt, and returns
   * whether the thread has ended.
   */
  private boolean joinUninterruptibly(Thread thread, long timeoutMs) {
    long startTimeMs = SystemClock.elapsedRealtime();
    long timeoutLeftMs = timeoutMs;
    boolean wasInterrupted = false;
    while (timeoutLeftMs > 0) {
      try {
        thread.join(timeoutLeftMs);
        break;
      } catch (InterruptedException e) {
        // Someone is asking us to return early at our convenience. We can't cancel this operation,
        // but we should preserve the information and pass it along.
        wasInterrupted = true;
        long elapsedTimeMs = SystemClock.elapsedRealtime() - startTimeMs;
        timeoutLeftMs = timeoutMs - elapsedTimeMs;
      }
    }
    // Pass interruption information along.
    if (wasInterrupted) {
      Thread.currentThread().interrupt();
    }
    return !thread.isAlive();
  }

  /**
   * Only the render callback's gate changes; the decoding thread keeps the buffer full and waits,
   * and the render stays open.
   */
  public void pause() {
    if (!isSoLoad_) {
      return;
    }
    playing_ = false;
  }

  public void play() {
    if (!isSoLoad_) {
      return;
    }
    playing_ = true;
  }

  /**
   * Needs initWithFilePath first, because demurer_ is created there.
   */
  public long getDuration() {
    if (!isSoLoad_) {
      return 0;
    }
    return demurer_.getFileDuration();
  }

  public long getCurrentPosition() {
    if (!isSoLoad_) {

    }
    return 0;
  }

  public void seekTo(long msec) {
    if (!isSoLoad_) {
      return;
    }
    // position_ is saved so that the next start seeks there too; flushing drops PCM decoded from
    // the old position so it is not played after the seek.
    position_ = msec;
    demurer_.seekToPosition(position_);
    pcmBuffer_.Flush();
  }

  public boolean setPlayRatio(float ratio) {
    if (!isSoLoad_) {
      return false;
    }
    // Returns whatever AudioTempo.setTempo reports.
    if (!tempo_.setTempo(ratio)) {
      return false;
    }
    return true;
  }

  public void setVolume(float volume) {
    if (!isSoLoad_) {

    }
  }

  /**
   * Forwards to the listener; a mix error is reported as AUDIO_PLAYER_RUNNING_ERROR (-6).
   */
  public void onAudioMixFinished() {
    if (even_ != null) {
      even_.onAudioFinished();
    }
  }

  public void onAudioMixError() {
    if (even_ != null) {
      even_.onAudioError(AEAudioFilePlayerStatus.AUDIO_PLAYER_RUNNING_ERROR);
    }
  }

  /**
   * Negative codes passed to onAudioError; initWithFilePath maps demuxer statuses onto FILE_ERROR
   * and FILE_NOT_EXIT.
   */
  public static class AEAudioFilePlayerStatus {

    static final int AUDIO_PLAYER_INIT_PLAY_ERROR = -1;
    static final int AUDIO_PLAYER_PLAY_ERROR = -2;
    static final int AUDIO_PLAYER_FILE_ERROR = -3;
    static final int AUDIO_PLAYER_START_ERROR = -4;
    static final int AUDIO_PLAYER_FILE_NOT_EXIT = -5;
    static final int AUDIO_PLAYER_RUNNING_ERROR = -6;
  }

  /**
   * Only asks the decoding thread to end; it does not wait for the thread.
   */
  public void stopThread() {
    keepAlive = false;
  }
}
