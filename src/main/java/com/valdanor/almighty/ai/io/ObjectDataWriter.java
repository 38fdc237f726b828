package com.valdanor.almighty.ai.io;

/**
 * Writes the object of an ObjectTensor input into a native session under a name; false when native
 * code refused it.
 */
public interface ObjectDataWriter<T> {
    boolean writeData(long session, String name, T data);
}
