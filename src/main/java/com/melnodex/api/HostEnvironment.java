package com.melnodex.api;

/**
 * The host environment flag and its listeners: isForeground() is true outside production, and
 * setEnabled(flag) tells every listener.
 */
public interface HostEnvironment {

    boolean isForeground();

    void setEnabled(boolean enabled);

    void addChangeListener(ChangeListener listener);

    interface ChangeListener {
        void onChanged(boolean enabled);
    }
}
