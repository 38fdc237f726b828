/*
 * Marks a fetch failure that happened with no network connection; DataFetchTask throws it without
 * retrying.
 */
package com.valdanor.basiccomponent.cdn;

public class NetDisconnectedException extends Exception {

  private final Throwable cause;

  public NetDisconnectedException(Throwable cause) {
    super(cause);
    this.cause = cause;
  }

  @Override
  public String toString() {
    return "NetDisconnectedException{" + "cause=" + (cause == null ? "null" : cause) + '}';
  }
}
