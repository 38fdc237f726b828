package com.melnodex.api;

import com.valdanor.router.ModuleService;

/**
 * The user's consent to the protocols and the permission prompt, and the inits that wait for
 * consent.
 */
public interface IUserProtocolService extends ModuleService {
    /** Router key. */
    String NAME = "UserProtocolService";

    void init();

    boolean isUserAgreeProtocol();

    void userAgreeProtocol();

    boolean isPermissionRequest();

    void permissionRequest();

    void initUa();

    void initSecure();

    void initX5();
}
