/*
 * Delegate for the process that fetches and applies remote config. Its constructor runs
 * AppStatusHelper in every process; in the main or titan process it then builds the ABWorker, an
 * UpdateManager inside a Functions.cache supplier and a UidProvider, and starts the manager. The
 * main process also schedules a TimeTask. Gateway header values arrive through setFlag, which
 * checks them and hands the AB version to ABWorker, the group name to ConfigDelegateHolder and an
 * optional fourth version field to UidProvider. Login changes arrive through putString. Outside
 * the main and titan processes the updater, updateManagerSupplier and updateTask fields stay null,
 * so the methods that use them depend on the process checks they run first.
 */
package com.valdanor.pinduoduo.arch.config.internal.trigger;

import android.text.TextUtils;

import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.arch.config.GatewayHeaders;
import com.valdanor.pinduoduo.arch.config.internal.ConfigDelegateHolder;
import com.valdanor.pinduoduo.arch.config.internal.ConfigInitializer;
import com.valdanor.pinduoduo.arch.config.internal.StartupUtil;
import com.valdanor.pinduoduo.arch.config.internal.UpdateManager;
import com.valdanor.pinduoduo.arch.config.internal.abtest.ABWorker;
import com.valdanor.pinduoduo.arch.config.internal.dispatch.EventDispatcher;
import com.valdanor.pinduoduo.arch.config.internal.abexp.UidProvider;
import com.valdanor.pinduoduo.arch.config.internal.util.ReportUtils;
import com.valdanor.pinduoduo.arch.config.internal.util.TimeTask;
import com.valdanor.pinduoduo.arch.config.mango.ConfigErrorReporter;
import com.valdanor.pinduoduo.arch.config.mango.error.ConfigErrorCode;
import com.valdanor.pinduoduo.arch.config.mango.gray.ConfigUtils;
import com.valdanor.pinduoduo.arch.config.mango.localfile.LocalConfigFile;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.arch.foundation.function.Supplier;
import com.valdanor.pinduoduo.arch.foundation.util.Functions;
import com.valdanor.pinduoduo.arch.foundation.util.Objects;
import com.valdanor.pinduoduo.executor.ThreadBiz;
import com.valdanor.pinduoduo.executor.ThreadPoolManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class MainTrigger extends ContextTrigger {
    private static final String LOG_TAG = "RemoteConfig.MainTrigger";

    /**
     * Properties the listener watches at launch: app, ROM and monica versions, uid, city, channel
     * and PDD id.
     */
    private UpdateManager.LocalProperty[] monitoredKeys = new UpdateManager.LocalProperty[]{
            UpdateManager.LocalProperty.APP_VERSION, UpdateManager.LocalProperty.ROM_VERSION, UpdateManager.LocalProperty.MONICA_VERSION,
            UpdateManager.LocalProperty.UID, UpdateManager.LocalProperty.CITY, UpdateManager.LocalProperty.CHANNEL, UpdateManager.LocalProperty.PDD_ID
    };
    /**
     * The subset of properties the listener also watches while the app runs.
     */
    private UpdateManager.LocalProperty[] identityKeys = new UpdateManager.LocalProperty[]{
            UpdateManager.LocalProperty.UID, UpdateManager.LocalProperty.CITY
    };


    private ABWorker updater;
    private Supplier<UpdateManager> updateManagerSupplier;
    private UidProvider updateTask;

    public MainTrigger(EventDispatcher eventDispatcher) {
        super(eventDispatcher);
        long start = System.currentTimeMillis();
        new AppStatusHelper().init(this);
        if (ConfigUtils.isMainProcess() || ConfigUtils.isTitanProcess()) {
            // updateTask is assigned before start() below, so a property change reported while the
            // manager starts already finds it set.
            updater = new ABWorker(this);
            updateManagerSupplier = createUpdateManager();
            updateTask = new UidProvider(this, updateManagerSupplier);
            Logger2.info(LOG_TAG, "updateManager.get().initAsync();");
            updateManagerSupplier.get().start();
        }
        // Setup cost is reported under "main_trigger" only in the main process.
        if (ConfigUtils.isMainProcess()) {
            TimeTask timeTask = new TimeTask();
            timeTask.scheduleInit();
            long cost = System.currentTimeMillis() - start;
            ReportUtils.reportCostTime("main_trigger", cost);
        }
    }

    private Supplier<UpdateManager> createUpdateManager() {
        return Functions.cache(new Supplier<UpdateManager>() {
            @Override
            public UpdateManager get() {
                // A single listener, for the MONICA resource.
                List<UpdateManager.PropertyListener> listeners = new ArrayList<>(1);
                UpdateManager.PropertyListener exp = new UpdateManager.PropertyListener(UpdateManager.ResourceType.MONICA) {
                    @Override
                    public void onPropertyChanged(UpdateManager.LocalProperty lp, String newVal, String reason) {
                        Logger2.info(LOG_TAG, "UpdateManager onPropertyChanged trigger updateABExpManual :  " + lp.key + " newVal: " + newVal);
                        // A uid change goes to UidProvider; any other watched property triggers a
                        // full exp update with no keys or version, passing the change reason as
                        // the force argument.
                        if (lp == UpdateManager.LocalProperty.UID) {
                            Logger2.info(LOG_TAG, "lp is equal");
                            updateTask.onLoggingChanged(newVal);
                        } else {
                            updateExpManual(null, null, reason);
                        }
                    }
                };
                exp.launchProperties = new HashSet<>();
                exp.launchProperties.addAll(Arrays.asList(monitoredKeys));
                exp.dynamicProperties = new HashSet<>();
                exp.dynamicProperties.addAll(Arrays.asList(identityKeys));
                listeners.add(exp);
                return new UpdateManager(MainTrigger.this, listeners);
            }
        });
    }

    @Override
    public void init() {
        if (ConfigUtils.isMainProcess() || ConfigUtils.isTitanProcess()) {
            updater.reset();
            updateTask.refreshConfig();
        }
    }

    @Override
    public void putString(final String uid) {
        // An empty saved uid counts as none, so a saved "" followed by a null new uid is not
        // treated as a change.
        String preUid = null;
        String savedUid = ConfigInitializer.getProvider().getStringOr("cur_uid", null);
        if (!TextUtils.isEmpty(savedUid)) {
            preUid = savedUid;
        }
        // The new uid is persisted in every process; only the main process reacts to the change
        // below.
        ConfigInitializer.getProvider().putString("cur_uid", uid);
        Logger2.info(LOG_TAG, "onLoggingStateChanged: newUid: %s; preUid: %s. savedUid: %s",
                uid, preUid, ConfigInitializer.getProvider().getStringOr("cur_uid", "null"));

        // Compared with the persisted uid, not an in-memory one
        if (!Objects.equals(uid, preUid) && (ConfigUtils.isMainProcess())) {
            // ABWorker is told synchronously, while the UpdateManager is notified on a BS work
            // thread, so the two updates may finish in either order.
            updater.onUidChanged(uid, preUid);
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    Logger2.info(LOG_TAG, "updateManager.get() onLoggingStateChanged;");
                    updateManagerSupplier.get().onUidChanged(uid);
                }
            };
            ThreadPoolManager.getInstance().postWorkTask(ThreadBiz.BS, "RemoteConfig#onLoggingChanged", task);
        }
    }

    @Override
    public GatewayHeaders getConfig() {
        return ConfigDelegateHolder.getInstance().getConfigProxy();
    }

    @Override
    public void setFlag(String mangoGroupInfo, boolean module) {
        if (TextUtils.isEmpty(mangoGroupInfo)) {
            Logger2.warn(LOG_TAG, "onMangoVersionChanged mangoPddConfig is empty");
            ConfigErrorReporter.report(ConfigErrorCode.UpdateExceptionError.errorCode, "mangoPddConfig is empty");
            return;
        }

        // Updates are applied only where ConfigUtils.needMigrateOldData() allows; other processes
        // stop here.
        if (!ConfigUtils.needMigrateOldData()) {
            Logger2.warn(LOG_TAG, "onMangoVersionChanged should not update");
            ConfigErrorReporter.report(ConfigErrorCode.UpdateExceptionError.errorCode, "can not update in other process");
            return;
        }

        // Runs before the value is split and checked, so it also runs for values rejected below.
        TimeTask.maybeRunTimeCheck();
        String[] cfgs = mangoGroupInfo.split(",");
        // split drops trailing empty fields, so a value such as "x,y," yields only two fields and
        // is rejected.
        if (cfgs.length < 3) {
            Logger2.debug(LOG_TAG, "Unexpected receiving version: " + mangoGroupInfo);
            Map<String, String> customData = new HashMap<>();
            customData.put("PDD-CONFIG", mangoGroupInfo);
            ConfigErrorReporter.report(ConfigErrorCode.UpdateExceptionError.errorCode,
                    "unexpected pddConfig",
                    customData);
            return;
        }

        // Runs after the length check: three fields need at least two commas and one more
        // character, so charAt(2) in verifyEnv is always in range.
        if (!verifyEnv(mangoGroupInfo)) {
            Logger2.debug(LOG_TAG, "Filter unexpected Env config for mango env-prod: %s, Cvv: %s",
                    Foundation.instance().environment().isProd(), mangoGroupInfo);
            Map<String, String> customData = new HashMap<>();
            customData.put("PDD-CONFIG", mangoGroupInfo);
            ConfigErrorReporter.report(ConfigErrorCode.UpdateExceptionError.errorCode,
                    "verifyEnv pddConfig failed",
                    customData);
            return;
        }
        Logger2.debug(LOG_TAG, "onMangoVersionChanged: %s", mangoGroupInfo);

        String abVersionStr = cfgs[2];
        // The AB version goes to ABWorker together with the module flag.
        updater.onGatewayVersion(StartupUtil.parseNumber(abVersionStr), module);
        String mangoGroupName = cfgs[1];
        ConfigDelegateHolder.getInstance().setBoolean(mangoGroupName, module);
        ReportUtils.reportColdStartConfigUpdate(LocalConfigFile.getInstance().getLocalVersion().cv,
                mangoGroupName, false);
        // A three-field value stops here, after the AB and group updates.
        if (cfgs.length < 4) {
            return;
        }
        long newMonica = StartupUtil.parseNumber(cfgs[3]);
        // The stored monica version, 0 if never saved, is read before UidProvider sees the new
        // one, so the report compares the old value with the new.
        long oldMonica = this.getDataStoreB().getLong("key_monica_version", 0L);
        this.updateTask.onRemoteVersion(newMonica);
        ReportUtils.reportColdStartExpUpdate(oldMonica, newMonica, true);
    }


    // The third character of the header marks the environment: '1' for prod, '0' otherwise
    private boolean verifyEnv(String daGroupInfo) {
        // An empty value is rejected before its third character is read.
        if (TextUtils.isEmpty(daGroupInfo)) {
            return false;
        }
        boolean isProductEnv = Foundation.instance().environment().isProd();
        char envFlag = daGroupInfo.charAt(2);
        return (isProductEnv) ? envFlag == '1' : envFlag == '0';
    }

    @Override
    public void updateAbManual() {
        // In processes where needMigrateOldData() is false, this and the two manual updates below
        // do nothing and do not log.
        if (ConfigUtils.needMigrateOldData()) {
            updater.loadAb(false, "other");
        }
    }

    @Override
    public void updateExpManual(List<String> keys, Long version, String force) {
        if (ConfigUtils.needMigrateOldData()) {
            this.updateTask.loadAbConfig(keys, version, force);
        }
    }

    @Override
    public void updateConfigManual(String force) {
        if (ConfigUtils.needMigrateOldData()) {
            ConfigDelegateHolder.getInstance().remove(force);
        }
    }
}
