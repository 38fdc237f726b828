/*
 * Picks one BitStream from a list: the one flagged default, the one matching an id, or the one
 * with the smallest width times height. A null or empty list yields null.
 */
package com.valdanor.pdd_av_foundation.playcontrol.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BitStreamUtils {

  public static  BitStream getDefaultStream(List<BitStream> streams){
        if(streams == null || streams.isEmpty()){
            return null;
        }
        BitStream result = null;
        for (BitStream bitStream : streams) {
            if(bitStream.isDefaultStream()){
                result = bitStream;
                break;
            }
        }
        // No entry is flagged, so the first element is used instead; with flags [false, true,
        // true] the loop has already stopped on the second.
        if(result == null){
            result = streams.get(0);
        }
        return result;
    }

  public static BitStream getStreamById(List<BitStream> streams,int streamId) {
    if(streams == null || streams.isEmpty()){
      return null;
    }
    BitStream result = null;
    for (BitStream bitStream : streams) {
      if(bitStream == null){
        continue;
      }
      if(streamId == bitStream.getBitStreamId()){
        result = bitStream;
        break;
      }
    }
    // No id matched, so nulls are stripped from a copy before the default choice is made, and null
    // comes back only when every entry is null.
    if(result == null){
      List<BitStream> nonNullStreams = new ArrayList<>(streams);
      nonNullStreams.removeAll(Collections.singleton(null));
      result = getDefaultStream(nonNullStreams);
    }
    return result;
  }

  public static BitStream getSmallestStream(List<BitStream> streams) {
    if (streams == null || streams.isEmpty()) {
      return null;
    }
    // The order is by area, so 640x360 (230400) is chosen over 1280x720 (921600).
    return Collections.min(streams, (stream1, stream2) -> compareArea(stream1, stream2));
  }

  private static int compareArea(BitStream bitStream1, BitStream bitStream2) {
    return bitStream1.getWidth() * bitStream1.getHeight() - bitStream2.getWidth() * bitStream2.getHeight();
  }
}
