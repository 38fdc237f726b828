package com.valdanor.basiccomponent.cdn.interceptor;

/**
 * Rewrites a resource URL by the route strategy before it is fetched.
 */
public interface UrlRedirect {
    String redirect(String url);
}
