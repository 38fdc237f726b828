package com.melnodex.api;

import android.content.Context;

import com.valdanor.router.ModuleService;

/**
 * Login service ("LoginService"): opens the login page, logs out and tells listeners of changes.
 */
public interface ILoginService extends ModuleService {
    void login(Context context);

    void logout();

    void dispatch(boolean isLogin);

    void addLoginStatusChangedListener(LoginStatusListener listener);

    void removeLoginStatusChangedListener(LoginStatusListener listener);

    interface LoginStatusListener {
        void onChanged(boolean isLogin);
    }
}
