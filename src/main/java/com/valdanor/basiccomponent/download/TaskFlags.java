/*
 * Holds three independent boolean task flags, each false until set.
 */
package com.valdanor.basiccomponent.download;

public class TaskFlags {
    public boolean pausable = false;
    public boolean resumable = false;
    public boolean retryable = false;
}
