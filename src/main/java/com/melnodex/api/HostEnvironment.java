package com.melnodex.api;

/**
 * The host environment flag and its listeners: isTestEnv() is true outside production, and
 * setEnabled(flag) tells every listener.
 */
public interface HostEnvironment {

    boolean isTestEnv();

    void setEnabled(boolean enabled);

    void addChangeListener(ChangeListener listener);

    interface ChangeListener {
        void onChanged(boolean enabled);
    }
}
