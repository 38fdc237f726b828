/*
 * Static front for the routed login service. The service is looked up once, by the name
 * LoginService, when the class loads, and every method forwards to it unchanged.
 */
package com.melnodex.tuanzhang.login;

import android.content.Context;

import com.melnodex.api.ILoginService;
import com.valdanor.router.Router;

public class LoginServiceHelper {

    private static ILoginService loginService = Router.build("LoginService").getGlobalService(ILoginService.class);

    public static void login(Context ctx) {
        loginService.login(ctx);
    }

    public static void logout() {
        loginService.logout();
    }

    /**
     * Passes the given state to the service's dispatch; this helper keeps no state of its own.
     */
    public static void dispatchStatus(boolean isLoggedIn) {
        loginService.dispatch(isLoggedIn);
    }

    public static void addLoginStatusListener(ILoginService.LoginStatusListener listener) {
        loginService.addLoginStatusChangedListener(listener);
    }

    public static void removeLoginStatusListener(ILoginService.LoginStatusListener listener) {
        loginService.removeLoginStatusChangedListener(listener);

    }
}
