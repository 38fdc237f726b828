package com.valdanor.router;

/**
 * A {@link ModuleService} meant to be fetched with {@link Router#getGlobalService}, one instance for
 * the whole app.
 */
public interface GlobalService extends ModuleService {
}
