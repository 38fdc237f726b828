/*
 * Router service contract: initPddId starts fetching the PddId, and registered StringCallback
 * listeners receive the result.
 */
package com.melnodex.tuanzhang.app;

import android.content.Context;

import com.valdanor.router.ModuleService;

public interface ISecureService extends ModuleService {

    String NAME = "SecureService";

    void initPddId(Context context);

    void addPddIdListener(StringCallback listener);

    void removePddIdListener(StringCallback listener);
}
