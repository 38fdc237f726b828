package xmg.mobilebase.filemanager;

import android.net.Uri;

/**
 * Paths that file access may reach without being reported.
 */
public interface PathWhitelist {

    boolean isWhitelisted(String path);

    boolean isWhitelisted(Uri uri, String path);
}
