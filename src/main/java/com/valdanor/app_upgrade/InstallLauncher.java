/*
 * Starts installing a file, given an intent, a content authority and a flag for background
 * launches.
 */
package com.valdanor.app_upgrade;

import android.content.Context;
import android.content.Intent;

import java.io.File;

public interface InstallLauncher {

    void launchInstall(final Context context, final Intent intent, final String authority,
                       final File file, final boolean isBackground);
}
