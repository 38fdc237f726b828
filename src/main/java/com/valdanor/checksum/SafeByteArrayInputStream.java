/*
 * ByteArrayInputStream whose zero-length bulk read returns 0, even at end of data where the parent
 * returns -1.
 */
package com.valdanor.checksum;

import java.io.ByteArrayInputStream;

public class SafeByteArrayInputStream extends ByteArrayInputStream {
    public SafeByteArrayInputStream(byte[] buf) {
        super(buf);
    }

    @Override
    public int read(byte[] b, int off, int len) {
        if (len == 0) {
            return 0;
        }
        return super.read(b, off, len);
    }
}
