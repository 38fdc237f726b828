/*
 * Gives modules a two-phase lifecycle: setup decides once whether the module may run and registers
 * a config listener, then start and stop switch it on and off, either called directly or driven by
 * that listener. Setup and started state live in atomic flags, so repeated calls return early, and
 * start requires an earlier successful setup. Subclasses plug in through hooks such as canSetup,
 * canStart, onStart, onStop and getGrayKey, while the host supplies the context, config system and
 * reporter. When reporting is enabled, start reports a startup stage, then either a load stage
 * with timings or a failure carrying the stored error code and message, and stop reports a run
 * stage.
 */
package com.valdanor.almighty.base;

import android.content.Context;
import android.os.SystemClock;

import cc.suitalk.ipcinvoker.j_2;

import com.valdanor.almighty.Almighty;
import com.valdanor.almighty.config.AlmightyConfigSystem;
import com.valdanor.almighty.config.listener.ConfigChangeListener;
import com.valdanor.almighty.platform.AlmightyHost;
import com.valdanor.almighty.platform.AlmightyModule;
import com.valdanor.almighty.report.AlmightyLifecycleReporter;
import com.valdanor.almighty.report.AlmightyReporter;
import com.valdanor.almighty.util.ErrorUtils;
import com.valdanor.almighty.util.FileCheckUtils;
import com.valdanor.almighty.util.ProcessUtils;
import com.valdanor.logger.Logger2;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class AlmightyBaseModule implements AlmightyModule {

    /**
     * Both flags are private and written only through setSetupFlag and setStartFlag; being atomic,
     * a value set on one thread is seen by readers on other threads.
     */
    private final AtomicBoolean startFlag = new AtomicBoolean(false);
    private final AtomicBoolean setupFlag = new AtomicBoolean(false);
    private AlmightyHost host;
    /**
     * Decided in setup from the process check, and gates every lifecycle report sent by start and
     * stop.
     */
    private boolean reportEnabled;
    /**
     * Set by setError or by a throwing onStart, and read whenever a failure is reported.
     */
    private int errorCode;
    private String errorMessage;
    /**
     * Kept in a field so the same listener instance is the one registered; it forwards config
     * changes to onGrayKeyChange, which subclasses may override.
     */
    private final ConfigChangeListener grayListener = (key, value) -> onGrayKeyChange(key, value);

    public final void setHost(AlmightyHost host) {
        this.host = host;
    }

    public final AlmightyHost getHost() {
        return host;
    }

    @Override
    public final boolean isSetup() {
        return setupFlag.get();
    }

    @Override
    public final boolean isStarted() {
        return startFlag.get();
    }

    @Override
    public final boolean setup() {
        if (isSetup()) {
            Logger2.info("Almighty.AlmightyBaseModule", "setup, %s is already setup", getModuleName());
            return true;
        }
        // Computed before canSetup, so it is recorded even when setup fails; a failed setup leaves
        // the flag false, so a later call runs this whole sequence again.
        reportEnabled = isSetupAllowed();
        boolean setup = canSetup();
        setSetupFlag(setup);
        Logger2.info("Almighty.AlmightyBaseModule", "%s setup:%b", getModuleName(), setup);
        // The listener is registered only after a successful setup, so a module whose setup failed
        // does not react to config changes.
        if (setup) {
            registerGrayKey();
            onSetup();
        }
        return setup;
    }

    /**
     * MAIN and ALL compare the current process name taken from the context with j_2.d(); FRAMEWORK
     * and any other scope compare the name held by Almighty instead.
     */
    private boolean isSetupAllowed() {
        ModuleScope scope = getScope();
        switch (scope) {
            case MAIN:
            case ALL:
                String processName = ProcessUtils.getProcessName(getContext());
                return FileCheckUtils.isEqual(processName, j_2.d());
            case FRAMEWORK:
            default:
                return FileCheckUtils.isEqual(Almighty.getProcessName(), j_2.d());
        }
    }

    private void registerGrayKey() {
        String key = getGrayKey();
        // Without a gray key nothing is registered, so config changes never start or stop this
        // module.
        if (FileCheckUtils.isEmpty(key)) {
            return;
        }
        AlmightyConfigSystem system = getHost().getConfigSystem();
        system.addChangeListener(key, grayListener);
    }

    protected boolean isReportEnabled() {
        return reportEnabled;
    }

    /**
     * true calls start and false calls stop; both return early when the module is already in that
     * state, so a repeated value only logs.
     */
    protected void onGrayKeyChange(String key, boolean newValue) {
        Logger2.info("Almighty.AlmightyBaseModule", "onGrayKeyValueChange, %s:%b", key, newValue);
        if (newValue) {
            start();
        } else {
            stop();
        }
    }

    @Override
    public final boolean start() {
        // Taken before any check, so the reported cost covers onBeforeStart, the checks and
        // onStart.
        long startT = SystemClock.elapsedRealtime();
        if (!isSetup()) {
            Logger2.info("Almighty.AlmightyBaseModule", "start, %s is not setup", getModuleName());
            return false;
        }
        if (isStarted()) {
            Logger2.info("Almighty.AlmightyBaseModule", "start, %s is already start", getModuleName());
            return true;
        }
        // Runs before the gray-key and canStart checks, so it is called even on attempts that then
        // fail.
        onBeforeStart();

        AlmightyReporter reporter = getHost().getReporter();
        int type = getReportType();
        boolean reportEnabled = isReportEnabled();
        if (reportEnabled) {
            AlmightyLifecycleReporter.reportStartupStage(reporter, type);
        }

        // A module that needs its gray key but finds it closed fails here with error code 1;
        // returning false from needsGrayKey skips this check entirely.
        if (needsGrayKey() && !isGrayKeyOpen()) {
            Logger2.info("Almighty.AlmightyBaseModule", "start, %s gray key not open", getModuleName());
            if (reportEnabled) {
                setError(1, null);
                reportFailed(reporter, type);
            }
            return false;
        }

        // The failure report carries the error code and message as they currently stand, so a
        // subclass can call setError before returning false from canStart.
        if (!canStart()) {
            Logger2.info("Almighty.AlmightyBaseModule", "start, %s canStart is false", getModuleName());
            if (reportEnabled) {
                reportFailed(reporter, type);
            }
            return false;
        }

        boolean start;
        // An exception from onStart becomes a failed start with code 104 and the stack trace as
        // message, instead of propagating to the caller.
        try {
            start = onStart();
        } catch (Exception e) {
            setErrorCode(104);
            setErrorMessage(ErrorUtils.getStackTrace(e));
            start = false;
            Logger2.info("Almighty.AlmightyBaseModule", "start, onStart:", e);
        }
        // The flag is set before onAfterStart runs, so that hook already sees isStarted() as true.
        setStartFlag(start);
        if (start) {
            onAfterStart();
        }
        Logger2.info("Almighty.AlmightyBaseModule", "%s start, isStart:%b", getModuleName(), start);
        if (reportEnabled) {
            if (start) {
                AlmightyLifecycleReporter.reportLoadStage(reporter, type);
                long endT = SystemClock.elapsedRealtime();

                // Reports both the time since startT and the time since Almighty's init time; for
                // example startT 1000, endT 1250 and init time 400 give 250 and 850.
                AlmightyLifecycleReporter.reportStartCostTime(reporter, getModuleName(), 1,
                        endT - startT, endT - Almighty.getInitTime(), Almighty.isDebuggable());
            } else {
                reportFailed(reporter, type);
            }
        }
        return start;
    }

    private void reportFailed(AlmightyReporter reporter, int type) {
        AlmightyLifecycleReporter.reportStartFailed(reporter, type, getModuleName(), 1, Almighty.isDebuggable(), getErrorCode(), getErrorMessage());
    }

    /**
     * With no key the module counts as open; otherwise the config system's hit test for the key
     * decides, with true passed as its second argument.
     */
    protected boolean isGrayKeyOpen() {
        String key = getGrayKey();
        if (FileCheckUtils.isEmpty(key)) {
            return true;
        }
        return getHost().getConfigSystem().isHitTest(key, true);
    }

    /**
     * onStop runs while isStarted() is still true; the flag is cleared only after it returns, so
     * an exception from onStop leaves the module marked started.
     */
    public final void stop() {
        if (!isStarted()) {
            Logger2.info("Almighty.AlmightyBaseModule", "stop, %s is not start", getModuleName());
            return;
        }
        onStop();
        setStartFlag(false);
        Logger2.info("Almighty.AlmightyBaseModule", "stop, %s", getModuleName());
        if (isReportEnabled()) {
            int type = getReportType();
            AlmightyReporter reporter = getHost().getReporter();
            AlmightyLifecycleReporter.reportRunStage(reporter, type);
        }
    }

    /**
     * Public and final, so outside code can change the state without going through setup; start
     * checks this flag and nothing else about setup.
     */
    public final void setSetupFlag(boolean setup) {
        this.setupFlag.set(setup);
    }

    public final void setStartFlag(boolean start) {
        this.startFlag.set(start);
    }

    protected final Context getContext() {
        return getHost().getContext();
    }

    protected int getErrorCode() {
        return errorCode;
    }

    protected void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    protected String getErrorMessage() {
        return errorMessage;
    }

    protected void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    protected void setError(int errorCode, String errorMessage) {
        setErrorCode(errorCode);
        setErrorMessage(errorMessage);
    }

    /**
     * Type passed to every lifecycle report; 0 unless a subclass overrides it.
     */
    protected int getReportType() {
        return 0;
    }

    protected boolean canSetup() {
        return true;
    }

    /**
     * Return true to mark the module started; false or a thrown exception counts as a failed start
     * and is reported when reporting is enabled.
     */
    protected abstract boolean onStart();

    protected void onStop() {
    }

    protected boolean canStart() {
        return true;
    }

    protected void onSetup() {
    }

    protected String getGrayKey() {
        return null;
    }

    /**
     * When true, start also requires isGrayKeyOpen() to pass.
     */
    protected boolean needsGrayKey() {
        return true;
    }

    protected void onBeforeStart() {

    }

    protected void onAfterStart() {

    }
}
