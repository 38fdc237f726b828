/*
 * Per-attempt state that DataFetchTask builds in prepareAttempt and fills in on failure.
 */
package com.valdanor.basiccomponent.cdn;

import com.valdanor.basiccomponent.cdn.network.CdnOptions;

public interface FetchTask {

  class FetchState {
    String url;
    int attempt;
    CdnOptions options;
    long startTime;
    Exception exception;
    int errorCode;
  }
}
