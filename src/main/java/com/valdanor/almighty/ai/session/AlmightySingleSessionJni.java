/*
 * Session variant whose type string is "single"; hasModel ignores the name and asks the native
 * onRegister about that type.
 */
package com.valdanor.almighty.ai.session;

public class AlmightySingleSessionJni extends AlmightyCommonSessionJni {

    @Override
    public String getSessionType() {
        return "single";
    }

    @Override
    public boolean hasModel(String name) {
        return onRegister(getSessionType());
    }

    protected native boolean onRegister(String type);

}
