package com.valdanor.pdd_av_foundation.androidcamera.audio;

import com.valdanor.pdd_av_foundation.pdd_media_core.PddFrame.ByteBufferPool;

import java.util.HashSet;
import java.util.Set;

/**
 * Takes encoded-frame buffers from the shared pool and remembers which are still held, so that
 * clear gives them all back.
 */
public class FrameAllocator {
    private final Set<Integer> held = new HashSet<>();

    public ByteBufferPool.PooledBuffer allocate(int size) {
        return ByteBufferPool.getInstance().obtain(size);
    }

    public synchronized void add(Integer id) {
        if (id != null) {
            held.add(id);
        }
    }

    public synchronized void clear() {
        for (Integer id : held) {
            ByteBufferPool.getInstance().release(id);
        }
        held.clear();
    }
}
