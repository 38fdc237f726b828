/*
 * Holds process-wide static singletons for the component system. Each getter hands out one of four
 * things: an object injected through a setter, one obtained lazily from the registered
 * IVitaProvider, one built locally, or a dummy fallback. The provider should be set first, because
 * several lazy getters read it, and the error reporter, config center, reporter and security
 * object are only ever obtained from it. Getters that fall back to a dummy first report a
 * Throwable naming that dummy through getErrorReporter. The dummy is never stored, so a later call
 * can still pick up a real object. The directory getters derive paths from the provider's
 * application and create the directories on first use.
 */
package com.valdanor.pinduoduo.arch.vita.context;

import android.app.Application;
import android.content.Context;

import com.valdanor.pinduoduo.arch.vita.DummyIVitaProvider;
import com.valdanor.pinduoduo.arch.vita.DummyVitaManager;
import com.valdanor.pinduoduo.arch.vita.IConfigCenter;
import com.valdanor.pinduoduo.arch.vita.IFileSeparatePatchManager;
import com.valdanor.pinduoduo.arch.vita.IVitaFileManager;
import com.valdanor.pinduoduo.arch.vita.IVitaProvider;
import com.valdanor.pinduoduo.arch.vita.IVitaSecurity;
import com.valdanor.pinduoduo.arch.vita.VitaManager;
import com.valdanor.pinduoduo.arch.vita.backup.VitaBackup;
import com.valdanor.pinduoduo.arch.vita.backup.VitaBackupImpl;
import com.valdanor.pinduoduo.arch.vita.client.VitaClient;
import com.valdanor.pinduoduo.arch.vita.dummy.DummyConfigCenter;
import com.valdanor.pinduoduo.arch.vita.dummy.DummyErrorReporter;
import com.valdanor.pinduoduo.arch.vita.dummy.DummyFileSeparatePatchManager;
import com.valdanor.pinduoduo.arch.vita.dummy.DummyVitaFileManager;
import com.valdanor.pinduoduo.arch.vita.dummy.DummyVitaReporter;
import com.valdanor.pinduoduo.arch.vita.fs.ComponentFileSystem;
import com.valdanor.pinduoduo.arch.vita.fs.manifest.ManifestCache;
import com.valdanor.pinduoduo.arch.vita.module.ErrorTracker;
import com.valdanor.pinduoduo.arch.vita.module.ModuleProvider;
import com.valdanor.pinduoduo.arch.vita.module.Performance;
import com.valdanor.pinduoduo.arch.vita.module.SupportImageFormat;
import com.valdanor.pinduoduo.arch.vita.patch.ComponentPatchManager;
import com.valdanor.pinduoduo.arch.vita.reporter.ErrorReporter;
import com.valdanor.pinduoduo.storage2.StorageDirs;
import com.valdanor.pinduoduo.vita.patch.inner.VitaCipher;

import java.io.File;

/**
 * 组件上下文（基础组件）
 */
public class VitaContext {
    /**
     * Replaces any earlier provider. Objects already cached from a previous provider (error
     * reporter, config center, reporter, security) stay cached.
     */
    public static void setVitaProvider(IVitaProvider vitaProvider) {
        VitaContext.vitaProvider = vitaProvider;
    }

    private static volatile IVitaProvider vitaProvider;

    /**
     * While no provider is set, every call returns a fresh DummyIVitaProvider, so callers never
     * see null but also never share one dummy.
     */
    public static IVitaProvider getVitaProvider() {
        if (vitaProvider != null) {
            return vitaProvider;
        }

        return new DummyIVitaProvider();
    }

    private static volatile ModuleProvider moduleProvider;

    /**
     * Only the first call that stores a non-null value takes effect and later calls are ignored. A
     * null argument leaves the slot open for the next call.
     */
    public static void setModuleProvider(ModuleProvider moduleProvider) {
        if (VitaContext.moduleProvider == null) {
            VitaContext.moduleProvider = moduleProvider;
        }
    }

    /**
     * Unlike the other getters this has no fallback. getVitaClient, componentFileSystem and
     * getErrorTracker therefore throw until setModuleProvider has run.
     */
    public static ModuleProvider getModuleProvider() {
        if (moduleProvider == null) {
            throw new RuntimeException("null module provider");
        }
        return moduleProvider;
    }

    private static volatile ErrorReporter errorReporter;

    /**
     * Double-checked lazy load from the provider. This getter does not report its own fallback,
     * which keeps it from recursing, since every other fallback reports through it. With no
     * provider, or a provider that yields null, a new uncached DummyErrorReporter is returned and
     * the provider is asked again on the next call.
     */
    public static ErrorReporter getErrorReporter() {
        if (errorReporter != null) {
            return errorReporter;
        }

        synchronized (ErrorReporter.class) {
            if (errorReporter != null) {
                return errorReporter;
            }

            if (vitaProvider != null) {
                errorReporter = vitaProvider.provideErrorReporter();
            }
        }

        if (errorReporter != null) {
            return errorReporter;
        }

        return new DummyErrorReporter();
    }

    private static volatile IVitaFileManager vitaFileManager;

    public static void setVitaFileManager(IVitaFileManager vitaFileManager) {
        VitaContext.vitaFileManager = vitaFileManager;
    }

    public static IVitaFileManager getVitaFileManager() {
        if (vitaFileManager != null) {
            return vitaFileManager;
        }

        // The report fires on every call that takes the fallback, not just the first.
        getErrorReporter().onCaughtThrowable(new Throwable("DummyVitaFileManager"));
        return new DummyVitaFileManager();
    }

    private static volatile IConfigCenter configCenter;

    /**
     * The provider is consulted only when set. If it yields null, nothing is cached, so the lookup
     * repeats next time and each call meanwhile reports and returns a new DummyConfigCenter.
     */
    public static IConfigCenter getConfigCenter() {
        if (configCenter == null && vitaProvider != null) {
            synchronized (IConfigCenter.class) {
                if (configCenter == null) {
                    configCenter = vitaProvider.provideConfigCenter();
                }
            }
        }

        if (configCenter != null) {
            return configCenter;
        }

        getErrorReporter().onCaughtThrowable(new Throwable("DummyConfigCenter"));
        return new DummyConfigCenter();
    }

    private static volatile IFileSeparatePatchManager fileSeparatePatchManager;

    public static void setFileSeparatePatchManager(IFileSeparatePatchManager fileSeparatePatchManager) {
        VitaContext.fileSeparatePatchManager = fileSeparatePatchManager;
    }

    public static IFileSeparatePatchManager getFileSeparatePatchManager() {
        if (fileSeparatePatchManager != null) {
            return fileSeparatePatchManager;
        }

        getErrorReporter().onCaughtThrowable(new Throwable("DummyFileSeparatePatchManager"));

        return new DummyFileSeparatePatchManager();
    }

    private static volatile VitaManager.IVitaReporter vitaReporter;

    public static VitaManager.IVitaReporter getVitaReporter() {
        // Same pattern as getConfigCenter: a null from the provider is retried on the next call.
        if (vitaReporter == null && vitaProvider != null) {
            synchronized (VitaManager.IVitaReporter.class) {
                if (vitaReporter == null) {
                    vitaReporter = vitaProvider.provideVitaReporter();
                }
            }
        }

        if (vitaReporter != null) {
            return vitaReporter;
        }

        getErrorReporter().onCaughtThrowable(new Throwable("DummyVitaReporter"));
        return new DummyVitaReporter();
    }

    private static volatile VitaManager vitaManager;

    public static void setVitaManager(VitaManager vitaManager) {
        VitaContext.vitaManager = vitaManager;
    }

    /**
     * The fallback DummyVitaManager wraps its own new DummyIVitaProvider, not the registered
     * provider.
     */
    @Deprecated
    public static VitaManager getVitaManager() {
        if (vitaManager != null) {
            return vitaManager;
        }

        getErrorReporter().onCaughtThrowable(new Throwable("DummyVitaManager"));
        return new DummyVitaManager(new DummyIVitaProvider());
    }

    public static boolean isDebug() {
        return getVitaProvider().isDebug();
    }

    private static volatile VitaBackup vitaBackup;

    /**
     * Builds VitaBackupImpl directly without asking the provider; the patch manager, manifest
     * cache and performance getters follow the same build-once pattern.
     */
    public static VitaBackup getVitaBackup() {
        if (vitaBackup != null) {
            return vitaBackup;
        }

        synchronized (VitaBackup.class) {
            if (vitaBackup != null) {
                return vitaBackup;
            }

            vitaBackup = new VitaBackupImpl();
        }

        return vitaBackup;
    }

    private static volatile ComponentPatchManager componentPatchManager;

    public static ComponentPatchManager getComponentPatchManager() {
        if (componentPatchManager != null) {
            return componentPatchManager;
        }

        synchronized (ComponentPatchManager.class) {
            if (componentPatchManager != null) {
                return componentPatchManager;
            }

            componentPatchManager = new ComponentPatchManager();
        }

        return componentPatchManager;
    }

    public static VitaClient getVitaClient() {
        return getModuleProvider().provideVitaClient();
    }

    private static volatile IVitaSecurity vitaSecurity;

    /**
     * Can return null. When no provider is set or it supplies null, nothing is cached and null is
     * returned, and the next call queries the provider again.
     */
    public static IVitaSecurity getVitaSecurity() {
        if (vitaSecurity != null) {
            return vitaSecurity;
        }

        synchronized (IVitaSecurity.class) {
            if (vitaSecurity != null) {
                return vitaSecurity;
            }

            if (vitaProvider != null) {
                vitaSecurity = vitaProvider.provideVitaSecurity();
            }
        }

        return vitaSecurity;
    }

    private static volatile VitaCipher vitaCipher;

    /**
     * The cipher is built once from whatever getVitaSecurity returns at that moment, possibly
     * null, and is kept even if security becomes available later.
     */
    public static VitaCipher getVitaCipher() {
        if (vitaCipher != null) {
            return vitaCipher;
        }

        synchronized (VitaCipher.class) {
            if (vitaCipher != null) {
                return vitaCipher;
            }

            vitaCipher = new VitaCipher(getVitaSecurity());
        }

        return vitaCipher;
    }

    private static volatile ManifestCache manifestCache;

    public static ManifestCache getManifestCache() {
        if (manifestCache != null) {
            return manifestCache;
        }

        synchronized (ManifestCache.class) {
            if (manifestCache != null) {
                return manifestCache;
            }

            manifestCache = new ManifestCache();
        }

        return manifestCache;
    }


    private static volatile SupportImageFormat supportImageFormat;

    /**
     * A set value replaces whatever is held, including the default the getter may already have
     * stored.
     */
    public static void setSupportImageFormat(SupportImageFormat supportImageFormat) {
        VitaContext.supportImageFormat = supportImageFormat;
    }

    public static SupportImageFormat getSupportImageFormat() {
        if (supportImageFormat != null) {
            return supportImageFormat;
        }

        synchronized (SupportImageFormat.class) {
            if (supportImageFormat != null) {
                return supportImageFormat;
            }

            // Default used when nothing was set before the first get: all three flags false.
            supportImageFormat = new SupportImageFormat(false, false, false);
        }

        return supportImageFormat;
    }

    @Deprecated
    public static ComponentFileSystem componentFileSystem() {
        return getModuleProvider().compFileSystem();
    }

    private static volatile File componentDir;

    /**
     * Lazily resolves "<filesDir>/.components" of the application context, so the provider and its
     * application must already be in place.
     */
    public static File getComponentDir() {
        if (componentDir != null) {
            return componentDir;
        }

        synchronized (VitaContext.class) {
            if (componentDir == null) {
                componentDir = new File(VitaContext.getApplicationContext().getFilesDir(), ".components");
                // A plain file at that path is passed to StorageDirs.clear before mkdirs, since
                // mkdirs cannot create a directory where a file exists.
                if (componentDir.isFile()) {
                    StorageDirs.clear(componentDir, "VitaContext#getComponentDir");
                }
                if (!componentDir.exists()) {
                    componentDir.mkdirs();
                }
            }
        }

        return componentDir;
    }

    private static volatile File lockFileDir;

    public static File getLockFileDir() {
        if (lockFileDir != null) {
            return lockFileDir;
        }

        // The nested getComponentDir call takes the same VitaContext.class monitor; Java monitors
        // are reentrant, so this does not deadlock. The result is
        // "<filesDir>/.components/.newLocker".
        synchronized (VitaContext.class) {
            if (lockFileDir == null) {
                lockFileDir = new File(getComponentDir(), ".newLocker");
                if (lockFileDir.isFile()) {
                    StorageDirs.clear(lockFileDir, "VitaContext#getLockFileDir");
                }
                if (!lockFileDir.exists()) {
                    lockFileDir.mkdirs();
                }
            }
        }

        return lockFileDir;
    }

    private static volatile ComponentFileSystem componentFileSystem;

    public static Application getApplication() {
        // Goes through getVitaProvider, so with no provider set this asks a fresh
        // DummyIVitaProvider.
        return getVitaProvider().getApplication();
    }

    public static Context getApplicationContext() {
        return getApplication().getApplicationContext();
    }

    private static volatile Performance performance;

    public static Performance getPerformance() {
        if (performance == null) {
            synchronized (Performance.class) {
                if (performance == null) {
                    performance = new Performance();
                }
            }
        }
        return performance;
    }

    public static ErrorTracker getErrorTracker() {
        return getModuleProvider().errorTracker();
    }
}
