package com.melnodex.tuanzhang.app_video;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * Robolectric never loads javax.* classes into its sandbox, so the class path's real
 * javax.microedition.khronos.egl.EGL10 reaches EGLImpl's native set-up, which these machines lack.
 * This runner has the sandbox load and instrument the EGL classes like the rest of android-all,
 * so their native methods do nothing, as every other framework native does here.
 */
public class EglSandboxRunner extends RobolectricTestRunner {
    private static final String[] EGL_PACKAGES = {"javax.microedition.khronos.egl.", "com.google.android.gles_jni."};

    public EglSandboxRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        InstrumentationConfiguration.Builder builder = new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method));
        for (String name : EGL_PACKAGES) {
            builder.addInstrumentedPackage(name);
        }
        return new EglConfiguration(builder);
    }

    private static final class EglConfiguration extends InstrumentationConfiguration {
        EglConfiguration(Builder b) {
            super(b.classNameTranslations, b.interceptedMethods, new ArrayList<>(b.instrumentedPackages),
                    b.instrumentedClasses, b.classesToNotAcquire, b.packagesToNotAcquire,
                    b.classesToNotInstrument, b.packagesToNotInstrument, b.classesToNotInstrumentRegex);
        }

        @Override
        public boolean shouldAcquire(String name) {
            for (String prefix : EGL_PACKAGES) {
                if (name.startsWith(prefix)) {
                    return true;
                }
            }
            return super.shouldAcquire(name);
        }
    }
}
