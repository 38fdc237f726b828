/*
 * Combines the A/B test, A/B provider and config service contracts into one type.
 */
package com.valdanor.melnodex.remote_config;

import com.valdanor.abtest.api.AbTestService;
import com.valdanor.abtest.impl.AbProvider;
import com.valdanor.config.ConfigService;

public interface RemoteConfigApi extends AbTestService, AbProvider, ConfigService {
}
