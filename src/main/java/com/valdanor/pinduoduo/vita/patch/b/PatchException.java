/*
 * Checked exception carrying only a message, for patch errors.
 */
package com.valdanor.pinduoduo.vita.patch.b;

public class PatchException extends Exception {
  public PatchException(String msg) {
    super(msg);
  }
}
