package xmg.mobilebase.filemanager;

import android.net.Uri;

/**
 * Paths outside the app's own storage that it may still use.
 */
public interface PathWhitelist {
    boolean isWhitelisted(String path);

    boolean isWhitelisted(Uri uri, String path);
}
