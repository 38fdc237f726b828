/*
 * Supplies the built-in backup data that VitaBackupImpl filters at construction: a list of bundled
 * components and a map from component name to lists of file names. Both public factory methods
 * build new, empty collections on every call, so each caller gets its own instance to change. The
 * private helper wraps fixed field values in an anonymous IVitaComponent, giving a read-only
 * component record whose getters return the captured arguments.
 */
package com.valdanor.pinduoduo.arch.vita.backup;

import com.valdanor.pinduoduo.arch.vita.model.IVitaComponent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BuiltInInfo {

    /**
     * Returns a new mutable list on each call; VitaBackupImpl iterates it and skips null entries
     * and entries without a name.
     */
    public static List<IVitaComponent> createVitaComponents() {
        return new ArrayList<>();
    }

    public static Map<String, List<String>> createVitaBackupFileMap() {
        return new HashMap<>();
    }

    private static IVitaComponent createVitaComponent(final String uniqueName,
                                                      final String version,
                                                      final String dirName,
                                                      final String type,
                                                      final String buildNo,
                                                      final long fileSize,
                                                      final int backupType,
                                                      final int flags) {
        // Each getter returns the value captured from the factory arguments, so the record never
        // changes after creation; toString gives name:version, for example comp.a:1.0.0.
        return new IVitaComponent() {

            @Override
            public int backupType() {
                return backupType;
            }

            @Override
            public String uniqueName() {
                return uniqueName;
            }

            @Override
            public String version() {
                return version;
            }

            @Override
            public String dirName() {
                return dirName;
            }

            @Override
            public String type() {
                return type;
            }

            @Override
            public String buildNumber() {
                return buildNo;
            }

            @Override
            public long fileSize() {
                return fileSize;
            }

            @Override
            public String toString() {
                return uniqueName + ":" + version;
            }
        };
    }
}
