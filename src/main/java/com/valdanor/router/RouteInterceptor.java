package com.valdanor.router;

/**
 * Sees every request before {@link Router} starts its target; it may change the request's extras.
 * Returning true stops the route.
 */
public interface RouteInterceptor {
    boolean intercept(Object source, RouteRequest request);
}
