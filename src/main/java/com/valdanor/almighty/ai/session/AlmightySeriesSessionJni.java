/*
 * Session variant whose type string is "series"; hasModel ignores the name and asks the native
 * onRegister about that type.
 */
package com.valdanor.almighty.ai.session;

public class AlmightySeriesSessionJni extends AlmightyCommonSessionJni {

    @Override
    public String getSessionType() {
        return "series";
    }

    @Override
    public boolean hasModel(String name) {
        return onRegister(getSessionType());
    }

    protected native boolean onRegister(String type);

}
