/*
 * Adapts an InputStream to positional reads: mPosition tracks how many bytes have been consumed,
 * and a read at any other offset resets the stream and skips forward to it. create opens an asset
 * for random access and wraps it.
 */
package com.media.tronplayer.source;

import android.content.Context;
import android.content.res.AssetManager;

import com.media.tronplayer.misc.IMediaDataSource;

import java.io.IOException;
import java.io.InputStream;

public class StreamDataSource implements IMediaDataSource {
    private static final String TAG = "StreamDataSource";
    private InputStream mInputStream;
    private long mPosition = 0l;

    public StreamDataSource(InputStream inputStream) {
        mInputStream = inputStream;
    }


    @Override
    public int readAt(long position, byte[] buffer, int offset, int size) throws IOException {
        if (size <= 0) {
            return size;
        }

        // Seeking treats the point reset() returns to as offset 0; since skip may move fewer bytes
        // than asked, mPosition takes the count actually skipped.
        if (mPosition != position) {
            if (mInputStream != null) {
                mInputStream.reset();
                mPosition = mInputStream.skip(position);
            }
        }

        int readSize = 0;
        if (mInputStream != null) {
             readSize = mInputStream.read(buffer, offset, size);
        }
        mPosition += (long)readSize;

        return readSize;
    }

    @Override
    public long getSize() throws IOException {
        if (null != mInputStream) {
            // Size is estimated as consumed plus still-available bytes, e.g. 1000 read with 4000
            // available gives 5000.
            return mPosition + mInputStream.available();
        }
        return 0;
    }

    @Override
    public void close() throws IOException {
        if (null != mInputStream) {
            mInputStream.close();
        }
        mInputStream = null;
    }

    public static StreamDataSource create(Context context, String assetsFileName) throws IOException {
        InputStream inputStream = context.getAssets().open(assetsFileName, AssetManager.ACCESS_RANDOM);
        StreamDataSource streamDataSource = new StreamDataSource(inputStream);
        return streamDataSource;
    }
}
