/*
 * One step that may rewrite a url for its domain, returning a handled flag and the resulting url.
 */
package com.valdanor.basiccomponent.cdn.interceptor;

import android.util.Pair;

public interface CdnInterceptor {

    Pair<Boolean, String> intercept(String fullUrl, String url, String domain);
}
