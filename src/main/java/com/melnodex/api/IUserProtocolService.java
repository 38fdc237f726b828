package com.melnodex.api;

import com.valdanor.router.ModuleService;

/**
 * The user's consent to the protocol and to the permission request ("UserProtocolService"), and
 * the set-ups that wait for consent.
 */
public interface IUserProtocolService extends ModuleService {

    void init();

    boolean isUserAgreeProtocol();

    void userAgreeProtocol();

    boolean isPermissionRequest();

    void permissionRequest();

    void initUa();

    void initSecure();

    void initX5();
}
