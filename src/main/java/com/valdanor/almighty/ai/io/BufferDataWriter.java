package com.valdanor.almighty.ai.io;

/**
 * Reads a named output of a native session into a Java object (registered with feedInput).
 */
public interface BufferDataWriter<T> {
    Object readData(long session, String name);
}
