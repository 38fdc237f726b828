/*
 * Wraps a native resampler that converts PCM from one sample rate and channel count to another.
 * The constructor creates the native object and then initialises it with both formats, which it
 * also keeps in public fields; process converts one chunk, and releaseResampler frees the handle.
 * Each call returns -1 when the libraries are not loaded.
 */
package com.dratalix.audio.audioenginesdk;

import com.valdanor.logger.Logger2;

import java.nio.ByteBuffer;

public class AEAudioResampler {

  private static final String TAG = "audio_engine AEAudioReSampler";

  //org
  public  int _orgSamplerate  = 0;
  public  int _orgChannel   = 0;

  //tgt
  public  int _tarSampleRate  = 0;
  public  int _tarChannel   = 0;

  private long  _hanlder    = 0;

  public AEAudioResampler(int orgSamplerate, int orgChannel, int tarSampleRate, int tarChannel) {

    AudioEngineAPI.loadLibrariesOnce(null);
    if(!AudioEngineAPI.isAudioEngineSoLoaded())
      return;

      _orgSamplerate  = orgSamplerate;
      _orgChannel   = orgChannel;

      _tarSampleRate  = tarSampleRate;
      _tarChannel   = tarChannel;

      // The handle must exist before JNIInit can configure it, so the order of these two calls
      // matters.
      _hanlder    = JNICreateReSampler();
      JNIInit(_hanlder,orgSamplerate,orgChannel,tarSampleRate,tarChannel);

      Logger2.info(TAG,"org:"+orgSamplerate+" orgC:"+orgChannel+" tarS:"+tarSampleRate+" tarC:"+tarChannel);
  }

  public int releaseResampler() {

    if(!AudioEngineAPI.isAudioEngineSoLoaded())
      return -1;

    Logger2.info(TAG, "release");
    JNIRelease(_hanlder);
    _hanlder = 0;
    return 0;
  }

  public int process(ByteBuffer inBuffer, int offsetIn , ByteBuffer outBuffer, int offsetOut) {
    if(!AudioEngineAPI.isAudioEngineSoLoaded())
      return -1;

      // A direct input sends both buffers as objects; otherwise both must be array-backed, because
      // array() is called on each of them.
      if(inBuffer.isDirect()) {
          return JNIDirectProcess(_hanlder, inBuffer, outBuffer,offsetIn);
      }
      else {
          return JNIProcess(_hanlder, inBuffer.array(), outBuffer.array(),offsetIn);
      }
  }


  private native long   JNICreateReSampler();
  private native int    JNIInit(long handle , int orgSamplerate,int oldChannel, int tarSamplerate,int tarChannel);
  private native int    JNIDirectProcess(long handle, ByteBuffer inBuffer, ByteBuffer outBuffer, int inLen);
  private native int    JNIProcess(long handle, byte[] inBuffer, byte[] outBuffer, int inLen);
  private native int    JNIRelease(long handle);
}
