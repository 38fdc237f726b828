package com.valdanor.pdd_av_foundation.av;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.media.tronplayer.TronMediaPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
}
