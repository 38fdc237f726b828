package com.melnodex.api;

import com.valdanor.router.Router;

/**
 * Static access to the user-protocol service ("UserProtocolService"), which is set up on first use.
 */
public final class UserProtocolHelper {

    private static IUserProtocolService service;

    private UserProtocolHelper() {
    }

    private static synchronized IUserProtocolService service() {
        if (service == null) {
            IUserProtocolService s = Router.build("UserProtocolService").getGlobalService(IUserProtocolService.class);
            if (s != null) {
                s.init();
                service = s;
            }
        }
        return service;
    }

    public static boolean isUserAgreed() {
        IUserProtocolService s = service();
        return s != null && s.isUserAgreeProtocol();
    }

    public static void initX52() {
        IUserProtocolService s = service();
        if (s != null) {
            s.initX5();
        }
    }

    public static void initUa2() {
        IUserProtocolService s = service();
        if (s != null) {
            s.initUa();
        }
    }

    public static void initSecure2() {
        IUserProtocolService s = service();
        if (s != null) {
            s.initSecure();
        }
    }
}
