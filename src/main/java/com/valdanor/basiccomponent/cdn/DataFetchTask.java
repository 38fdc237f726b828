/*
 * Runs one synchronous CDN download, rewriting the URL and retrying according to the error code.
 * The constructor picks a starting URL by running the client's strategies in order: redirect, then
 * domain mapping, then free-flow or CDN-vendor rewriting, then backup, then IP downgrade. It
 * reports that chain through a per-task listener. execute() makes one attempt and turns HTTP
 * statuses of 400 and above into exceptions. On failure it uses StrategyManager to sort the error
 * code into a category, sets currentUrl and calls itself again. The attempt counter, URL history,
 * error codes and the one-time-retry flag persist across those recursive calls, so one instance
 * serves a single download. cancel() sets a flag that the next attempt checks.
 */
package com.valdanor.basiccomponent.cdn;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import com.melvetor.android.common.netinfo.NetworkUtils;
import com.valdanor.basiccomponent.cdn.cache.CdnLoadListener;
import com.valdanor.basiccomponent.cdn.cache.FetchRecord;
import com.valdanor.basiccomponent.cdn.cache.RetryRecord;
import com.valdanor.basiccomponent.cdn.network.CdnFetcher;
import com.valdanor.basiccomponent.cdn.network.CdnOptions;
import com.valdanor.basiccomponent.cdn.manager.FetcherRecordManager;
import com.valdanor.basiccomponent.cdn.manager.StrategyManager;
import com.valdanor.basiccomponent.cdn.util.CdnTimeUtil;
import com.valdanor.basiccomponent.cdn.util.CdnUrlUtils;
import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.net.exception.ExceptionUtils;
import com.valdanor.pinduoduo.net.exception.HttpStatusException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Response;

public class DataFetchTask implements FetchTask {
  /**
   * Uses options.retryCount when it is positive; otherwise StrategyManager's per-host count for
   * the original host.
   */
  private final int maxRetryCount;
  private final CdnFetcher dataFetcher;
  private final Context context;
  private final String businessType;
  private final CdnLoadListener reporter;
  /**
   * Holds one host per attempt, added in prepareAttempt; it is passed to getCdnUrl and to the
   * final failure reports.
   */
  private final List<String> urlHistory;
  private final long startTimeMillis;

  private String currentUrl;
  /**
   * Set during URL resolution after redirect and domain mapping; it is the fallback target for
   * closed preheat, failed IP downgrade and APN-WAP retries.
   */
  private String redirectUrl;
  private String host;

  private boolean canceled = false;
  private long cancelTimeMillis = 0;
  private int attemptCount = 0;
  /**
   * Lets "just retry" error codes repeat the same URL once per task; a second such failure ends
   * the download.
   */
  private boolean oneTimeRetried = false;

  private CdnOptions fetchOptions;
  /**
   * Created lazily on the first failure; it gets one error code per failed attempt, in order.
   */
  private List<Integer> retryErrorCodes;

  public DataFetchTask(
      CdnClient client,
      CdnFetcher dataFetcher,
      String originUrl,
      CdnOptions options) {
    if (dataFetcher == null) {
      throw new IllegalArgumentException("dataFetcher must not be null!");
    }

    if (originUrl == null) {
      throw new IllegalArgumentException("Remote resource originUrl must not be null!");
    }

    // Captured before URL resolution, so the task-level time in every report includes the
    // resolution step.
    startTimeMillis = CdnTimeUtil.currentTimeMillis();
    String originHost = CdnUrlUtils.getHost(originUrl);
    this.dataFetcher = dataFetcher;
    this.context = client.getContext();
    this.businessType = client.getBusinessType();
    this.fetchOptions = options;
    // Must be created before resolveOptimalUrl, which reports through it.
    this.reporter = client.getReporter().create(resolveTimeout(options));
    this.currentUrl = resolveOptimalUrl(client, originUrl);
    this.maxRetryCount = resolveMaxRetry(options, originHost);
    this.urlHistory = new ArrayList<>();
    if (options != null) {
      reporter.setParallelFlags(options.strictMode, false);
    }
  }

  /**
   * -1 means no timeout was given.
   */
  private long resolveTimeout(CdnOptions options) {
    if (options == null) {
      return -1;
    }

    return options.timeoutMillis;
  }

  private int resolveMaxRetry(CdnOptions options, String originHost) {
    if (options != null && options.retryCount > 0) {
      return options.retryCount;
    }
    return StrategyManager.getRetryCount(originHost);
  }

  /**
   * Returns the best starting URL. result begins as originUrl and is reassigned at each step.
   * Example: free-flow succeeds, so the vendor step is skipped. The backup step then runs; if it
   * returns false, the IP-downgrade interceptor runs, and if that also fails the result is
   * redirectUrl.
   */
  private String resolveOptimalUrl(CdnClient client, String originUrl) {
    long startTimeMillis = CdnTimeUtil.currentTimeMillis();
    String result = originUrl;
    boolean isClosePreHeat = false;
    boolean isFreeFlowUrl = false;
    StringBuilder preLogs = new StringBuilder();

    Pair<Boolean, String> tuple = null;
    Exception exception = null;
    try {
      preLogs.append("originUrl:").append(originUrl).append("\n");
      redirectUrl = client.getRedirectResolver().redirect(originUrl);
      host = CdnUrlUtils.getHost(redirectUrl);

      // Only hosts containing "-" go through StrategyManager's domain mapping; host is re-read
      // from the mapped URL.
      if (host.contains("-")) {
        redirectUrl = StrategyManager.replaceDomainMapping(host, redirectUrl);
        host = CdnUrlUtils.getHost(redirectUrl);
      }

      preLogs.append("redirectUrl:").append(redirectUrl).append("\n");

      tuple = client.getFreeFlowStrategy().intercept(businessType, redirectUrl, host);

      if (tuple.first) {
        isFreeFlowUrl = true;
        result = tuple.second;
        preLogs.append("freeFlowUrl:").append(result).append("\n");
      } else {
        tuple = client.getCdnStrategy().intercept(businessType, redirectUrl, host);
        // A false result from the vendor step marks preheat as closed, which later skips IP
        // downgrade.
        if (!tuple.first) {
          isClosePreHeat = true;
          preLogs.append("close preheat, ");
        }
        result = tuple.second;
        preLogs.append("cdnFirmUrl:").append(result).append("\n");
      }

      // Backup runs only when the preceding free-flow or vendor step returned true.
      if (tuple.first) {
        tuple = client.getBackupStrategy().intercept(businessType, result, host);
        result = tuple.second;
        preLogs.append("backupUrl:").append(result).append("\n");
      }

      // Reached when the vendor or backup step returned false.
      if (!tuple.first) {
        // 降级到IP直连
        if (isClosePreHeat) {
          result = redirectUrl;
        } else {
          tuple = client.getDowngradeIpStrategy().intercept(businessType, result, host);
          if (tuple.first) {
            result = tuple.second;
          } else {
            result = redirectUrl;
          }
        }

        preLogs.append("downgradeIpUrl:").append(result).append("\n");
      }

    } catch (Exception e) {
      exception = e;
    }

    if (exception != null) {
      // If the redirect itself failed, originUrl stands in, so retries that fall back to
      // redirectUrl still have a target.
      if (redirectUrl == null) {
        redirectUrl = originUrl;
        host = CdnUrlUtils.getHost(originUrl);
      }
      Logger2.e("Cdn.DataFetchTask", "getOptimalFetcherUrl originUrl:%s, occur e:%s", originUrl, Log.getStackTraceString(exception));
    }

    // Reported on both the success and the exception path.
    reporter.onOptimalFetcherUrl(
        isClosePreHeat, isFreeFlowUrl, startTimeMillis, originUrl, preLogs.toString(), host);

    return result;
  }

  /**
   * Each call makes one attempt, and retries recurse. Before a retry, the disconnect, retry-limit
   * and ignore checks run in that order. The retry categories are then tested in order, and the
   * first match wins.
   */
  public Response execute() throws Exception {
    String url = currentUrl;
    FetchState state = prepareAttempt(url);
    Response response = null;
    try {
      response = dataFetcher.fetch(url, state.options);
      // A null response is not treated as an error: it is returned without a success report.
      if (response != null) {
        int code = response.code();
        if (code >= 400) {
          throw new HttpStatusException(code, response.message());
        }
      }
    } catch (Exception ex) {
      state.exception = ExceptionUtils.unwrap(ex);
      state.errorCode = ExceptionUtils.getErrorCode(state.exception);
      if (retryErrorCodes == null) {
        retryErrorCodes = new ArrayList<>();
      }
      retryErrorCodes.add(state.errorCode);

      // An offline failure is wrapped and thrown before the retry count is consulted, so it never
      // triggers a retry.
      if (!NetworkUtils.isConnected(context)) {
        state.exception = new NetDisconnectedException(state.exception);
        reporter.onDisconnectedFailure(createReport("disconnected", url, state));
        throw state.exception;
      }

      // attempt counts from 1. With maxRetryCount 3, failures on attempts 1 and 2 may retry and a
      // failure on attempt 3 throws; with 0, the first failure throws.
      if (state.attempt >= maxRetryCount) {
        reporter.onLimitReached(createReport("limit_times", url, state));
        throw state.exception;
      }

      if (StrategyManager.isIgnoreCode(state.errorCode)) {
        reporter.onIgnoredFailure(createReport("ignore", url, state));
        throw state.exception;
      }

      // Records the failure against the host (state.url holds only the host) before a new URL is
      // chosen.
      FetcherRecordManager.onFetchFailed(
          state.url, state.errorCode, state.exception.toString());

      if (StrategyManager.isDowngradeCode(state.errorCode)) {
        // Codes of 400 and above are HTTP statuses; for these the fetcher's prepare() runs before
        // switching URL.
        if (state.errorCode >= 400) {
          closeFetcher();
        }

        // StrategyManager chooses the next CDN URL using the hosts tried so far and every error
        // code collected.
        currentUrl =
            StrategyManager.getInstance()
                .getCdnUrl(
                    businessType,
                    url,
                    state.url,
                    urlHistory,
                    retryErrorCodes,
                    redirectUrl,
                    host);

        reporter.onDowngradeRetry(createReport("downgrade", url, currentUrl, state));
        return execute();
      } else if (StrategyManager.isUseHttpCode(state.errorCode)) {
        // Only the scheme changes; the same resource is retried over HTTP.
        currentUrl = CdnUrlUtils.toHttp(url);

        reporter.onHttpReplaceRetry(createReport("switch_http", url, currentUrl, state));
        return execute();
      } else if (StrategyManager.isJustRetryCode(state.errorCode)) {
        if (oneTimeRetried) {
          reporter.onOneTimeFailure(createReport("one_time", url, state));
          throw state.exception;
        } else {
          oneTimeRetried = true;
          // Retries the identical URL.
          currentUrl = url;

          reporter.onOneTimeRetry(createReport("one_time", url, currentUrl, state));
          return execute();
        }
      } else if (StrategyManager.isRemoveQueryCode(state.errorCode)) {
        closeFetcher();
        currentUrl = CdnUrlUtils.removeQuery(url);

        reporter.onRemoveQueryRetry(createReport("remove_query", url, currentUrl, state));
        return execute();
      } else if (StrategyManager.isApnWapCode(state.errorCode)) {
        // Drops all CDN rewriting and retries the post-redirect URL.
        currentUrl = redirectUrl;

        reporter.onRedirectDomainRetry(
            createReport("redirect_domain", url, currentUrl, state));
        return execute();
      }

      // Codes matching no category end the download.
      reporter.onUnknownFailure(createReport("unknown", url, state));
      throw state.exception;
    }

    if (response != null) {
      FetcherRecordManager.onFetchSuccess(state.url);
      state.exception = null;
      // Any status below 400 is reported as 200.
      state.errorCode = 200;
      // contentLength() is -1 when the length is unknown.
      reporter.onLoadSuccess(createReport("success", url, state), response.body().contentLength());
    }

    return response;
  }

  /**
   * Throws if the task was canceled, otherwise counts the attempt and builds its state.
   */
  private FetchState prepareAttempt(String url) throws Exception {
    if (canceled) {
      throw new IOException("cdn Canceled");
    }

    FetchState state = new FetchState();
    state.startTime = CdnTimeUtil.currentTimeMillis();
    attemptCount += 1;
    state.url = CdnUrlUtils.getHost(url);
    state.attempt = attemptCount;
    urlHistory.add(state.url);

    boolean isBlockedDomain = StrategyManager.isDomainBlocked(state.url);
    // For a blocked host, a "Host" param carrying the resolved host is added to the task's
    // options. The options object is created on demand and reused, so the param stays for every
    // later attempt.
    if (isBlockedDomain) {
      if (fetchOptions == null) {
        fetchOptions = new CdnOptions();
      }
      fetchOptions.putParam("Host", host);
    }
    state.options = fetchOptions;

    // Every attempt is reported with the "sync" mode tag.
    reporter.onLoadStart("sync", state.attempt, url, state.url, isBlockedDomain);
    return state;
  }

  /**
   * execute() calls this before downgrade retries on HTTP-status codes and before remove-query
   * retries.
   */
  public void closeFetcher() {
    dataFetcher.prepare();
  }

  /**
   * Does not abort a fetch in progress beyond release(); the next prepareAttempt throws
   * IOException("cdn Canceled").
   */
  public void cancel() {
    canceled = true;
    cancelTimeMillis = CdnTimeUtil.currentTimeMillis();
    dataFetcher.release();
  }

  /**
   * Final outcome record; it carries the option backups and the full host history.
   */
  private FetchRecord createReport(String retryType, String url, FetchState state) {
    return new FetchRecord(
        state.startTime,
        startTimeMillis,
        retryType,
        "sync",
        canceled,
        cancelTimeMillis,
        state.attempt,
        url,
        state.url,
        state.errorCode,
        state.exception,
        fetchOptions != null ? fetchOptions.getBackups() : null,
        urlHistory,
        host);
  }

  /**
   * Retry record: it carries the new URL and the option's primary instead of the history.
   */
  private RetryRecord createReport(
      String retryType, String url, String retryUrl, FetchState state) {
    return new RetryRecord(
        state.startTime,
        startTimeMillis,
        retryType,
        "sync",
        canceled,
        cancelTimeMillis,
        state.attempt,
        url,
        retryUrl,
        state.errorCode,
        state.exception,
        fetchOptions != null ? fetchOptions.getPrimary() : null,
        host);
  }
}
