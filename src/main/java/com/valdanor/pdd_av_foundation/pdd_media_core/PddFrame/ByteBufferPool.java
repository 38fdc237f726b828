/*
 * A singleton pool of direct ByteBuffers, each tracked by the identity hash of its wrapper. obtain
 * reuses a free buffer whose limit equals the requested size, or allocates a new one, and records
 * it as busy. release moves a buffer from busy to free. Both maps are capped, and the oldest
 * inserted entry is dropped when a cap is exceeded. A ReentrantLock guards every state change, and
 * clear logs the counts of reused versus newly allocated buffers.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core.PddFrame;

import com.valdanor.logger.Logger2;

import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.concurrent.locks.ReentrantLock;

public class ByteBufferPool {
  /**
   * volatile lets the double-checked locking in getInstance publish a fully built instance.
   */
  private static volatile ByteBufferPool instance;
  /**
   * With the default of 1, only the most recently released buffer is kept for reuse.
   */
  private int maxFreeSize = 1;
  private ReentrantLock lock = new ReentrantLock();
  private LinkedHashMap<Integer, ByteBufferPool.PooledBuffer> freePool = null;
  private LinkedHashMap<Integer, ByteBufferPool.PooledBuffer> busyPool = null;
  /**
   * The busy cap is 10 in strict mode and 5 otherwise.
   */
  private boolean strict = false;
  private long savedAllocateTimes = 0;
  private long needAllocateTimes = 0;

  public static ByteBufferPool getInstance() {
    if (instance == null) {
      synchronized (ByteBufferPool.class) {
        if (instance == null) {
          instance = new ByteBufferPool();
        }
      }
    }
    return instance;
  }

  public void setMaxFreeSize(int freeSize) {
    lock.lock();
    this.maxFreeSize = freeSize;
    lock.unlock();
  }

  public void setStrict(boolean isStrict) {
    lock.lock();
    strict = isStrict;
    lock.unlock();
  }

  public void clear() {
    // Holders keep buffers already handed out, but releasing them afterwards returns at once
    // because busyPool is null.
    lock.lock();
    if (freePool != null) {
      Logger2.info("ByteBufferPool", "clear freeBufferPoolSize: " + freePool.size());
      freePool.clear();
      freePool = null;
    }
    if (busyPool != null) {
      Logger2.info("ByteBufferPool", "clear busyBufferPoolSize: " + busyPool.size());
      busyPool.clear();
      busyPool = null;
    }
    Logger2.info("ByteBufferPool", "clear saveAllocateTimes: " + savedAllocateTimes + "  needAllocateTimes: " + needAllocateTimes);
    savedAllocateTimes = 0;
    needAllocateTimes = 0;
    lock.unlock();
  }

  public ByteBufferPool.PooledBuffer obtain(int size) {
    lock.lock();
    ByteBufferPool.PooledBuffer buffer = null;
    if (freePool != null && freePool.size() > 0) {
      for (Iterator<Integer> it = freePool.keySet().iterator(); it.hasNext(); ) {
        Integer key = it.next();
        ByteBufferPool.PooledBuffer pooledBuffer = freePool.get(key);
        // The match is on limit(), so a buffer whose limit was changed by its user will not match
        // its original size.
        if (pooledBuffer != null && pooledBuffer.buffer.limit() == size) {
          buffer = pooledBuffer;
          it.remove();
          savedAllocateTimes++;
          break;
        }
      }
    }
    if (buffer == null) {
      buffer = new ByteBufferPool.PooledBuffer();
      // PooledBuffer does not override hashCode, so this is the identity hash. It is the key in
      // both maps and the id passed to release.
      buffer.hash = buffer.hashCode();
      buffer.buffer = ByteBuffer.allocateDirect(size);
      needAllocateTimes++;
    }
    if (busyPool == null) {
      busyPool = new LinkedHashMap<>();
    }
    if (busyPool != null) {
      busyPool.put(buffer.hash, buffer);
      if (strict) {
        // Putting an 11th (strict) or 6th busy entry drops the earliest one from tracking, and a
        // later release of that hash logs a warning.
        if (busyPool.size() > 10) {
          Logger2.error("ByteBufferPool", "busyBufferPool too large");
          busyPool.remove(busyPool.keySet().iterator().next());
        }
      } else {
        if (busyPool.size() > 5) {
          Logger2.warn("ByteBufferPool", "busyBufferPool get max size !");
          busyPool.remove(busyPool.keySet().iterator().next());
        }
      }
    }
    lock.unlock();
    return buffer;
  }

  /**
   * Example with maxFreeSize 1: releasing A gives free {A}. Releasing B gives {A,B}, which exceeds
   * the cap, so A is dropped and B is kept.
   */
  public void release(Integer hash) {
    if (busyPool == null || hash == null) {
      return;
    }
    lock.lock();
    if (busyPool != null && busyPool.size() > 0 && busyPool.containsKey(hash)) {
      PooledBuffer pb = busyPool.get(hash);
      if (freePool == null) {
        freePool = new LinkedHashMap<>();
      }
      if (freePool != null) {
        freePool.put(hash, pb);

        if (freePool.size() > maxFreeSize) {
          Logger2.warn("ByteBufferPool", "freeBufferPool get max size !");
          freePool.remove(freePool.keySet().iterator().next());
        }
      }
      busyPool.remove(hash);
    } else {
      Logger2.warn("ByteBufferPool", "setByteBufferFree fail hash: " + hash);
    }
    lock.unlock();
  }

  public static class PooledBuffer {
    public ByteBuffer buffer;
    public Integer hash;
  }
}
