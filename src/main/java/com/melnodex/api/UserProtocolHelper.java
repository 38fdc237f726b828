package com.melnodex.api;

import com.valdanor.router.Router;

/**
 * Static entry to the user-protocol service; the service is set up on first use.
 */
public final class UserProtocolHelper {
    private static volatile IUserProtocolService service;

    private UserProtocolHelper() {
    }

    private static IUserProtocolService service() {
        if (service == null) {
            synchronized (UserProtocolHelper.class) {
                if (service == null) {
                    IUserProtocolService s = Router.build(IUserProtocolService.NAME).getGlobalService(IUserProtocolService.class);
                    s.init();
                    service = s;
                }
            }
        }
        return service;
    }

    public static boolean isUserAgreed() {
        return service().isUserAgreeProtocol();
    }

    public static void userAgree() {
        service().userAgreeProtocol();
    }

    public static void initX5() {
        service().initX5();
    }

    public static void initUa() {
        service().initUa();
    }

    public static void initSecure() {
        service().initSecure();
    }
}
