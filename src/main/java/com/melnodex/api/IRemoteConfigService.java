package com.melnodex.api;

import com.valdanor.router.ModuleService;

/** The remote config ("RemoteConfigService"): a forced update and the current versions. */
public interface IRemoteConfigService extends ModuleService {

    void explicitUpdate();

    long getAbCurVersion();

    String getConfigCurVersion();
}
