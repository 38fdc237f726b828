/*
 * Maps a key and a value string to a resolved string; AbProviderImpl's resolver returns the value
 * unchanged.
 */
package com.valdanor.abtest.api;

public interface ExpValueResolver {

    String resolveValue(String key, String exp);
}
