package com.valdanor.pdd_av_foundation.av;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.media.tronplayer.TronMediaPlayer;
import com.media.tronplayer.source.StreamDataSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;

/**
 * The native player core is a host this machine lacks: the guarded load reports false and
 * building a core throws the link error its constructor lets through.
 */
@RunWith(RobolectricTestRunner.class)
public class TronPlayerCoreTest {

    @Test
    public void coreWithoutNativeLibraryFailsAsWritten() {
        assertFalse(TronMediaPlayer.loadLib());
        try {
            new TronMediaPlayer();
            fail("the core needs libtronplayer");
        } catch (UnsatisfiedLinkError expected) {
            // the session catches this and logs "init TRONPlayer Error"
        }
        assertFalse(TronMediaPlayer.isLibLoaded());
        assertFalse(TronMediaPlayer.isSupportAVCapability(3001));
    }

    /** A stream source reports the stream's whole length, also after the core has read from it. */
    @Test
    public void streamSourceSizeStaysTheStreamLength() throws Exception {
        StreamDataSource source = new StreamDataSource(new ByteArrayInputStream(new byte[1000]));
        assertEquals(1000, source.getSize());
        assertEquals(400, source.readAt(0, new byte[400], 0, 400));
        assertEquals(1000, source.getSize());
        assertEquals(100, source.readAt(900, new byte[100], 0, 100));
        assertEquals(1000, source.getSize());
    }
}
