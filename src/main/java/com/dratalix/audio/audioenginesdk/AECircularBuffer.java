package com.dratalix.audio.audioenginesdk;

/**
 * A byte ring buffer between a PCM producer and a consumer thread. Write stores what fits and
 * returns that count; Read is all-or-nothing.
 */
public class AECircularBuffer {
    private final byte[] buffer;
    private int readPos = 0;
    private int used = 0;

    public AECircularBuffer(int size) {
        buffer = new byte[size];
    }

    public synchronized int Write(byte[] data, int len) {
        int count = Math.min(Math.min(len, data.length), buffer.length - used);
        int writePos = (readPos + used) % buffer.length;
        int first = Math.min(count, buffer.length - writePos);
        System.arraycopy(data, 0, buffer, writePos, first);
        System.arraycopy(data, first, buffer, 0, count - first);
        used += count;
        return count;
    }

    public synchronized boolean Read(byte[] data, int len) {
        if (len > used || len > data.length) {
            return false;
        }
        int first = Math.min(len, buffer.length - readPos);
        System.arraycopy(buffer, readPos, data, 0, first);
        System.arraycopy(buffer, 0, data, first, len - first);
        readPos = (readPos + len) % buffer.length;
        used -= len;
        return true;
    }

    public synchronized void Flush() {
        readPos = 0;
        used = 0;
    }

    public synchronized int GetUsedSize() {
        return used;
    }

    public synchronized int GetFreeSize() {
        return buffer.length - used;
    }
}
