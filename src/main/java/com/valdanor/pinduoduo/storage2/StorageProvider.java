/*
 * Adds deletion to StorageDirProvider; this is the type StorageDirs instantiates.
 */
package com.valdanor.pinduoduo.storage2;

import java.io.File;

public interface StorageProvider
        extends StorageDirProvider {

    boolean clear(File rootDir, String caller);

    boolean delete(File rootDir, String caller);
}
