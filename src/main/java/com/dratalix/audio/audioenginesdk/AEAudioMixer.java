/*
 * Wraps a native mixer handle. The constructor creates it from the sample rate, the second
 * argument and the fixed values 2 and 81920. probeAudioData feeds input chunks tagged by index,
 * and getMixerData reads mixed output into a direct or array-backed buffer. Every call returns -1
 * when the libraries are not loaded.
 */
package com.dratalix.audio.audioenginesdk;

import com.valdanor.logger.Logger2;

import java.nio.ByteBuffer;

public class AEAudioMixer {

  private long _handler ;

  private int _sampleRate;
  private int _channel;

  private final String TAG = "audio_engine AEAudioMixer";

  //Create Audio Mixer
  public AEAudioMixer ( int sampleRate , int PCMDataLen) {
    AudioEngineAPI.loadLibrariesOnce(null);
    if(!AudioEngineAPI.isAudioEngineSoLoaded())
      return;

      _sampleRate = sampleRate;
      _channel = PCMDataLen;
      _handler = JNIInit(sampleRate, PCMDataLen, 2, 81920);
      Logger2.info(TAG, "sr:" + sampleRate + " ch:" + PCMDataLen);

  }

  /**
   * Does not try to load the libraries first; after release the handle is 0.
   */
  public int releaseMixer() {

    if(!AudioEngineAPI.isAudioEngineSoLoaded())
      return -1;

    Logger2.info(TAG, "release");
    JNIRelease(_handler);
    _handler = 0;
    return 0;
  }

  /**
   * inBuffer must be array-backed, since array() throws for direct or read-only buffers; the
   * native result is ignored and 0 is returned.
   */
  public int probeAudioData(ByteBuffer inBuffer , int offset ,int dataLength, int index) {
    if(!AudioEngineAPI.isAudioEngineSoLoaded())
      return -1;
    JNIProcess(_handler, inBuffer.array(), offset, dataLength, index);
    return 0;
  }

  public int getMixerData(ByteBuffer inBuffer , int dataLength) {
    if(!AudioEngineAPI.isAudioEngineSoLoaded())
      return -1;

      // Direct buffers go to the native side as buffer objects and others as their backing arrays;
      // the native return value is passed back unchanged.
      if (inBuffer.isDirect()){
          return JNIGetMixerDirectData(_handler, inBuffer, dataLength);
      }
      else {
          return JNIGetMixerData(_handler, inBuffer.array(), dataLength);
      }
  }

  private native long JNIInit(int sampleRate , int PCMDataLen , int datanum , int reserveLen );
  private native int  JNIRelease(long handle);
  private native int  JNIProcess(long handle,byte[] in, int offset , int inLen , int index);
  private native int  JNIGetMixerData(long handle,byte[] in, int inLen );
  private native int  JNIGetMixerDirectData(long handle,ByteBuffer dataBuffer, int inLen );
}
