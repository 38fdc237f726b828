/*
 * A FileProvider subclass that adds no behaviour of its own; all file-sharing logic comes from the
 * androidx FileProvider.
 */
package com.melnodex.tuanzhang.base.upgrade;

import androidx.core.content.FileProvider;

public class TZFileProvider extends FileProvider {
}
