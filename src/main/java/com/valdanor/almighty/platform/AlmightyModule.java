/*
 * Lifecycle contract for modules: setup, then start, with a scope that AlmightyBaseModule uses in
 * its process check.
 */
package com.valdanor.almighty.platform;

public interface AlmightyModule {

    enum ModuleScope {
        MAIN,
        FRAMEWORK,
        ALL,
    }

    String getModuleName();

    boolean isSetup();

    boolean isStarted();

    boolean setup();

    boolean start();

    ModuleScope getScope();
}
