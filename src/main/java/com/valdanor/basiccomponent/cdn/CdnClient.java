/*
 * Holds one business type's CDN download settings and creates the download tasks for it. The
 * constructor copies the builder's fields and builds a load-listener factory from the business
 * type and reporter key. It registers a URL matcher for that business type with the process-wide
 * DetectorRegistry. The five redirect and interceptor objects are static, so every client shares
 * them. newFetchTask hands this client, which supplies those strategies, the context and the
 * reporter, to a DataFetchTask together with a fetcher taken from the configured provider.
 */
package com.valdanor.basiccomponent.cdn;

import android.content.Context;
import android.text.TextUtils;

import com.valdanor.basiccomponent.cdn.cache.CdnLoadListener.CdnLoadListenerFactory;
import com.valdanor.basiccomponent.cdn.cache.DefaultCdnLoadListenerFactory;
import com.valdanor.basiccomponent.cdn.interceptor.CdnCacheInterceptor;
import com.valdanor.basiccomponent.cdn.interceptor.CdnFallbackInterceptor;
import com.valdanor.basiccomponent.cdn.interceptor.CdnFirmInterceptor;
import com.valdanor.basiccomponent.cdn.interceptor.CdnInterceptor;
import com.valdanor.basiccomponent.cdn.interceptor.FreeFlowInterceptor;
import com.valdanor.basiccomponent.cdn.interceptor.UrlRedirect;
import com.valdanor.basiccomponent.cdn.interceptor.UrlRedirectImpl;
import com.valdanor.basiccomponent.cdn.network.CdnFetcherProvider;
import com.valdanor.basiccomponent.cdn.network.CdnUrlMatcher;
import com.valdanor.basiccomponent.cdn.manager.AbControlManager;
import com.valdanor.basiccomponent.cdn.manager.DetectorRegistry;
import com.valdanor.basiccomponent.cdn.manager.DomainDetectImpl;

public class CdnClient {

  /**
   * Created once in the static block; every getter below returns the same shared instance
   * whichever client it is called on.
   */
  private static final UrlRedirect redirectResolver;
  private static final CdnInterceptor cdnStrategy;
  private static final CdnInterceptor freeFlowStrategy;
  private static final CdnInterceptor backupStrategy;
  private static final CdnInterceptor downgradeIpStrategy;

  private final com.valdanor.basiccomponent.cdn.network.CdnFetcherProvider dataFetcher;
  private final Context context;
  private final String businessType;
  private final CdnLoadListenerFactory reporter;

  static {
    redirectResolver = new UrlRedirectImpl();
    freeFlowStrategy = new FreeFlowInterceptor();
    cdnStrategy = new CdnFirmInterceptor();
    backupStrategy = new CdnCacheInterceptor();
    downgradeIpStrategy = new CdnFallbackInterceptor();
  }

  private CdnClient() {
    this(new CdnClientBuilder());
  }

  public CdnClient(CdnClient.CdnClientBuilder builder) {
    context = builder.context;
    businessType = builder.businessType;
    dataFetcher = builder.dataFetcher;
    // DataFetchTask calls create(timeout) on this factory, so each task gets its own listener
    // tagged with this business type.
    reporter = new DefaultCdnLoadListenerFactory(builder.businessType, builder.reporterKey);
    // forceOpen is a static flag: once any debug-enabled client is built, this code never clears
    // it.
    if (builder.debugEnabled) {
      AbControlManager.forceOpen = true;
    }
    // Null and empty business types are both rejected, because the detector registration below is
    // keyed on it.
    if (TextUtils.isEmpty(businessType)) {
      throw new IllegalArgumentException("businessType must not be null!");
    }
    // Falls back to DomainDetectImpl when the builder has no matcher.
    CdnUrlMatcher fetchConfig =
        builder.fetchConfig == null ? new DomainDetectImpl() : builder.fetchConfig;
    // The registry is a singleton, so a second client with the same business type registers again
    // under the same key.
    DetectorRegistry.getInstance().registerDetector(businessType, fetchConfig);
  }

  public Context getContext() {
    return context;
  }

  public UrlRedirect getRedirectResolver() {
    return redirectResolver;
  }

  public CdnInterceptor getCdnStrategy() {
    return cdnStrategy;
  }

  public CdnInterceptor getFreeFlowStrategy() {
    return freeFlowStrategy;
  }

  public CdnInterceptor getBackupStrategy() {
    return backupStrategy;
  }

  public CdnInterceptor getDowngradeIpStrategy() {
    return downgradeIpStrategy;
  }

  public CdnLoadListenerFactory getReporter() {
    return reporter;
  }

  public String getBusinessType() {
    return businessType;
  }

  /**
   * Each task gets a fetcher from the provider at creation time; the URL is resolved through the
   * shared strategies inside the task's constructor.
   */
  public DataFetchTask newFetchTask(String url, com.valdanor.basiccomponent.cdn.network.CdnOptions CdnOptions) {
    return new DataFetchTask(this, dataFetcher.getFetcher(), url, CdnOptions);
  }

  /**
   * Fields are package-private and read directly by the CdnClient constructor; only context,
   * business type and data fetcher have setters.
   */
  public static final class CdnClientBuilder {
    Context context;
    String businessType;
    String reporterKey;
    CdnFetcherProvider dataFetcher;
    CdnUrlMatcher fetchConfig;

    boolean debugEnabled;

    public CdnClient.CdnClientBuilder setContext(Context context) {
      this.context = context;
      return this;
    }

    public CdnClient.CdnClientBuilder setBusinessType(String businessType) {
      this.businessType = businessType;
      return this;
    }

    public CdnClient.CdnClientBuilder setDataFetcher(CdnFetcherProvider dataFetcher) {
      this.dataFetcher = dataFetcher;
      return this;
    }

    /**
     * Validation happens in the constructor, so this throws IllegalArgumentException when the
     * business type is null or empty.
     */
    public CdnClient build() {
      return new CdnClient(this);
    }
  }
}
