/*
 * Public way to build a ConnectivityManagerHolder, whose constructor is package-private; a null
 * manager is accepted and later makes getActiveNetworkInfo return null.
 */
package com.valdanor.pinduoduo.basekit.util;

import android.net.ConnectivityManager;

public class ConnectivityManagerHolderFactory {
    public static ConnectivityManagerHolder create(ConnectivityManager connectivityManager) {
        return new ConnectivityManagerHolder(connectivityManager);
    }
}
