/*
 * Declares the single callback that is invoked whenever the network changes.
 */
package com.valdanor.basiccomponent.connectivity;

public interface NetworkChangedListener {

    /**
     * 网络变化时的回调。
     */
    void onNetworkChanged();
}
