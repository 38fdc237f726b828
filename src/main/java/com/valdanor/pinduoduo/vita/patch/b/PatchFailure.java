/*
 * Checked exception with public fields for error type, fatal and retryable flags, and file path
 * and length set together.
 */
package com.valdanor.pinduoduo.vita.patch.b;

public class PatchFailure extends Exception {
  public int errorType;
  public String filePath;
  public long fileLength;
  public boolean fatal;
  public boolean retryable;

  public void setFileInfo(String filePath, long fileLength) {
    this.filePath = filePath;
    this.fileLength = fileLength;
  }
}
