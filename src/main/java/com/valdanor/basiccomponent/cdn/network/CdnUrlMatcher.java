/*
 * Single-method predicate that tests whether a url matches.
 */
package com.valdanor.basiccomponent.cdn.network;

public interface CdnUrlMatcher {

    boolean matches(String url);
}
