package com.valdanor.almighty.ai.storage;

import com.valdanor.almighty.file.FileOperations;

/**
 * The key-value storage handed to native code: it reads and writes through the host's store set with
 * FileOperations.setInstance (AlmightyPuppet.setup), whose isValid writes and resolvePath reads.
 */
public class AlmightyStorage {
    public boolean putString(String key, String value) {
        FileOperations store = FileOperations.getInstance();
        return store != null && store.isValid(key, value);
    }

    public String getString(String key, String defaultValue) {
        FileOperations store = FileOperations.getInstance();
        return store == null ? defaultValue : store.resolvePath(key, defaultValue);
    }
}
