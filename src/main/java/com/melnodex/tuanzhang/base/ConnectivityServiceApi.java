/*
 * Router module service contract for adding and removing connectivity change listeners; each
 * method returns a boolean result.
 */
package com.melnodex.tuanzhang.base;

import com.melnodex.api.ConnectivityListener;
import com.valdanor.router.ModuleService;

public interface ConnectivityServiceApi extends ModuleService {
    boolean registerConnectivityChangeListener(ConnectivityListener connectivityListener);
    boolean unregisterConnectivityChangeListener(ConnectivityListener connectivityListener);
}
