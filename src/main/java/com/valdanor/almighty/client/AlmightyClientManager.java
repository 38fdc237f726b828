/*
 * Keeps this process's single AlmightyHost in static state and routes calls to it. setup must come
 * first: it checks its arguments, resolves the framework, current and main process names, builds
 * an AlmightyClientImpl, initialises AlmightyCore when the delegate gives both a process state and
 * a logger, runs init and picks the container process name. start then checks the delegate,
 * prepares IPC toward the framework process, registers a bundle receiver in the main process and
 * starts the host. getServiceByName checks the local registry first and otherwise calls another
 * process synchronously, passing ServiceInvoker as the handler.
 */
package com.valdanor.almighty.client;

import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;

import cc.suitalk.ipcinvoker.d.c_2;
import cc.suitalk.ipcinvoker.d.d_2;
import cc.suitalk.ipcinvoker.g_2;
import cc.suitalk.ipcinvoker.i_2;
import cc.suitalk.ipcinvoker.j_2;

import com.valdanor.almighty.Almighty;
import com.valdanor.almighty.AlmightyAppHolder;
import com.valdanor.almighty.core.AlmightyCore;
import com.valdanor.almighty.core.state.ProcessState;
import com.valdanor.almighty.event.EventBusManager;
import com.valdanor.almighty.event.UnicastEventCenter;
import com.valdanor.almighty.event.model.AlmightyEvent;
import com.valdanor.almighty.ipc.BundleInvoker;
import com.valdanor.almighty.ipc.IpcSyncInvoker;
import com.valdanor.almighty.module.AlmightyEnv;
import com.valdanor.almighty.platform.AlmightyHost;
import com.valdanor.almighty.platform.AlmightyModule;
import com.valdanor.almighty.service.ServiceDescriptor;
import com.valdanor.almighty.service.ipc.GetServiceBean;
import com.valdanor.almighty.service.extension.ServiceExtension;
import com.valdanor.almighty.service.parcel.ParcelableService;
import com.valdanor.almighty.util.ProcessUtils;
import com.valdanor.logger.Logger2;

public class AlmightyClientManager {
    private static AlmightyEnv initDelegate;
    private static i_2 ipcInvoker;
    /**
     * The delegate's process name, the framework process that start and getServiceByName target.
     */
    private static String processName;
    private static String curProcessName;
    private static String mainProcessName;
    /**
     * Set by setup from the core container's scope; null until a setup has completed.
     */
    private static String containerProcessName;
    private static long startTime;
    private static boolean debuggable;
    private static ProcessState processState;
    private static boolean ready;
    /**
     * Copied from initDelegate.isInternal() by each start and false before the first one. While it
     * is true, no invoker is made and getServiceByName answers only from the local registry.
     */
    private static boolean forbidFrameworkProcess;
    private static c_2<Bundle> ipcReceiver;
    /**
     * Volatile so that getClient can read it without the lock. setup assigns it once and nothing
     * replaces it.
     */
    private static volatile AlmightyHost client;

    /**
     * Handler class that getServiceByName hands to IpcSyncInvoker.invokeSync. It looks the bean's
     * service id up in this process's host registry and passes the result to the callback. When no
     * host exists here it passes null, and a null callback is ignored.
     */
    private static final class ServiceInvoker implements cc.suitalk.ipcinvoker.d_2 {
        @Override
        public void invoke(Object o, final g_2 callback) {
            GetServiceBean serviceBean = (GetServiceBean) o;
            g_2 realCallback = new g_2<ServiceDescriptor>() {
                @Override
                public void onCallback(ServiceDescriptor service) {
                    deliver(service);
                }

                void deliver(ServiceDescriptor service) {
                    g_2 targetCallback = callback;
                    if (targetCallback != null) {
                        targetCallback.onCallback(service);
                    }
                }
            };
            AlmightyHost client = AlmightyClientManager.getClient();
            if (client == null) {
                Logger2.warn("Almighty.AlmightyClientManager", "getService, almightyClient is null");
                realCallback.onCallback(null);
                return;
            }
            ServiceDescriptor service = client.getServiceRegistry().getService(serviceBean.getServiceId());
            realCallback.onCallback(service);
        }

    }

    /**
     * Receiver that registerIpc installs in the main process. The class loader is set before
     * getParcelable so that the AlmightyEvent in "param" can be rebuilt. "publishEvent" goes to
     * EventBusManager and "publishUnicastEvent" goes to UnicastEventCenter with the event's
     * category and name. Any other action, an empty pluginId or a missing event is dropped.
     */
    private static d_2<Bundle> bundleCallback = new d_2<Bundle>() {
        @Override
        public void onCallback(Bundle data) {
            handleBundle(data);
        }

        public void handleBundle(Bundle bundle) {
            if (bundle == null) {
                return;
            }
            bundle.setClassLoader(AlmightyClientManager.class.getClassLoader());
            String action = bundle.getString("action", "");
            String pluginId = bundle.getString("pluginId", "");
            if (action.equals("publishEvent")) {
                AlmightyEvent event = (AlmightyEvent) bundle.getParcelable("param");
                if (!TextUtils.isEmpty(pluginId) && event != null) {
                    Logger2.info("Almighty.AlmightyClientManager", "onCallback: recv publishEvent pluginId %s, event %s", pluginId, event.toString());
                    EventBusManager.publish(pluginId, event);
                }
                return;
            }
            if (!action.equals("publishUnicastEvent")) {
                return;
            }
            AlmightyEvent unicastEvent = (AlmightyEvent) bundle.getParcelable("param");
            if (!TextUtils.isEmpty(pluginId) && unicastEvent != null) {
                Logger2.info("Almighty.AlmightyClientManager", "onCallback: recv publishEvent pluginId %s, unicastEvent %s", pluginId, unicastEvent.toString());
                String category = unicastEvent.getCategory();
                String tag = unicastEvent.getName();
                UnicastEventCenter.getInstance().publishEvent(pluginId, category, tag, unicastEvent);
            }
        }
    };

    public static AlmightyHost getClient() {
        return client;
    }

    public static Context getAppContext() {
        if (client == null) {
            return null;
        }
        return client.getContext();
    }

    /**
     * Null arguments throw IllegalArgumentException, and the call does nothing once a host exists.
     * startTime, debuggable, the app context and processName are stored before the process names
     * are checked. A setup that stops at an unresolved name therefore leaves them set but creates
     * no host, so start returns false and a later setup can try again.
     */
    public static synchronized void setup(Context context, AlmightyEnv delegate) {
        synchronized (AlmightyClientManager.class) {
            if (delegate == null) {
                throw new IllegalArgumentException("setup, arg delegate can't be null");
            } else if (context == null) {
                throw new IllegalArgumentException("setup, arg context can't be null");
            } else if (client != null) {
            } else {
                startTime = SystemClock.elapsedRealtime();
                debuggable = delegate.isDebugMode();
                AlmightyAppHolder.setContext(context);
                processName = delegate.getProcessName();
                Logger2.info("Almighty.AlmightyClientManager", "Almighty run in process %s", processName);
                curProcessName = ProcessUtils.getCurProcessName(context);
                if (TextUtils.isEmpty(curProcessName)) {
                    Logger2.warn("Almighty.AlmightyClientManager", "setup, can't get cur process.");
                    return;
                }
                mainProcessName = ProcessUtils.getMainProcessName(context);
                if (TextUtils.isEmpty(mainProcessName)) {
                    Logger2.warn("Almighty.AlmightyClientManager", "setup failed, can't get main process.");
                    return;
                }
                initDelegate = delegate;
                client = new AlmightyClientImpl(context, delegate);
                ProcessState state = delegate.getProcessState();
                com.valdanor.almighty.core.Logger logger = delegate.getLogger();
                // AlmightyCore is initialised only when both the process state and the logger
                // are present. client.init runs either way.
                if (state == null || logger == null) {
                    Logger2.info("Almighty.AlmightyClientManager", "setup, debuggerInfo or toast is null");
                } else {
                    processState = state;
                    AlmightyCore.getInstance().init(client, context, state, logger);
                }
                client.init();
                // Must follow client.init, which sets the scope read here.
                updateContainerProcessName((AlmightyClientImpl) client);
            }
        }
    }

    /**
     * MAIN maps to the main process, ALL to the current one, and FRAMEWORK, any other scope or a
     * null scope to the delegate's process name. With ALL in process "app:push",
     * containerProcessName becomes "app:push".
     */
    private static void updateContainerProcessName(AlmightyClientImpl clientImpl) {
        AlmightyModule.ModuleScope processMode = clientImpl.getProcessMode();
        if (processMode == null) {
            containerProcessName = processName;
        } else {
            switch (processMode) {
                case MAIN:
                    containerProcessName = mainProcessName;
                    break;
                case ALL:
                    containerProcessName = curProcessName;
                    break;
                default:
                    containerProcessName = processName;
                    break;
            }
        }
        Logger2.info("Almighty.AlmightyClientManager", "containerProcessName:%s", containerProcessName);
    }

    public static String getContainerProcessName() {
        return containerProcessName;
    }

    public static long getStartTime() {
        return startTime;
    }

    public static boolean isDebuggable() {
        return debuggable;
    }

    /**
     * Fails when setup made no host or the delegate is disabled. The invoker is created once, only
     * when the delegate is not internal and processName is set; the warning branch also covers an
     * invoker that already exists. The receiver is registered only in the main process, and the
     * result is the host's own start().
     */
    public static synchronized boolean start() {
        synchronized (AlmightyClientManager.class) {
            if (initDelegate == null) {
                Logger2.warn("Almighty.AlmightyClientManager", "start, almightyInitDelegate is null");
                return false;
            } else if (!initDelegate.isEnabled()) {
                Logger2.warn("Almighty.AlmightyClientManager", "start, canStartAlmighty is false");
                return false;
            } else {
                AlmightyHost almightyClient = getClient();
                if (almightyClient == null) {
                    Logger2.warn("Almighty.AlmightyClientManager", "start, getAlmightyClient is null");
                    return false;
                }
                forbidFrameworkProcess = initDelegate.isInternal();
                if (!forbidFrameworkProcess && ipcInvoker == null && !TextUtils.isEmpty(processName)) {
                    ipcInvoker = new i_2(processName);
                } else {
                    Logger2.warn("Almighty.AlmightyClientManager", "start, forbidFrameworkProcess: %b", Boolean.valueOf(forbidFrameworkProcess));
                }
                if (ProcessUtils.isMainProcess(almightyClient.getContext()) && !forbidFrameworkProcess) {
                    registerIpc(processName);
                }
                return almightyClient.start();
            }
        }
    }

    /**
     * Returns false with a warning when no host exists.
     */
    public static synchronized boolean isStarted() {
        boolean started;
        synchronized (AlmightyClientManager.class) {
            AlmightyHost almightyClient = getClient();
            if (almightyClient == null) {
                Logger2.warn("Almighty.AlmightyClientManager", "start, getAlmightyClient is null");
                return false;
            }
            started = almightyClient.isStarted();
        }
        return started;
    }

    public static String getProcessName() {
        return processName;
    }

    /**
     * Uses the class's full name as the service id.
     */
    public static <T extends ServiceDescriptor> T getService(Context context, Class<T> cls) {
        String serviceId = cls.getName();
        return getServiceByName(context, serviceId);
    }

    /**
     * Returns null without asking another process when forbidFrameworkProcess is set or a process
     * name is missing. From the framework process it asks the main process, and from any other
     * process it asks the framework process: with processName "app:fw" and curProcessName "app",
     * the target is "app:fw". Any exception is logged and yields null.
     */
    public static <T extends ServiceDescriptor> T getServiceByName(Context context, String serviceId) {
        try {
            AlmightyHost almightyClient = getClient();
            if (almightyClient == null) {
                Logger2.warn("Almighty.AlmightyClientManager", "getService, almightyClient is null");
                return null;
            }
            T service = (T) almightyClient.getServiceRegistry().getService(serviceId);
            if (service != null) {
                return service;
            }
            if (forbidFrameworkProcess) {
                Logger2.warn("Almighty.AlmightyClientManager", "getService, forbidFrameworkProcess");
                return null;
            } else if (TextUtils.isEmpty(curProcessName) || TextUtils.isEmpty(processName)) {
                return null;
            } else {
                // From the framework process ask the main process, otherwise ask the framework process.
                String targetProcess = processName;
                if (curProcessName.equals(processName)) {
                    targetProcess = ProcessUtils.getMainProcessName(context);
                    if (TextUtils.isEmpty(targetProcess)) {
                        return null;
                    }
                }
                // No call is made when j_2.a returns false for the target.
                if (!j_2.a(context, targetProcess)) {
                    return null;
                }
                GetServiceBean getServiceBean = new GetServiceBean(curProcessName, serviceId);
                // Blocks the calling thread, with 2500 as the timeout argument.
                T resultService = (T) IpcSyncInvoker.invokeSync(targetProcess, getServiceBean, ServiceInvoker.class, 2500);
                // The returned service gets the local host as its listener. A ServiceExtension is
                // labelled with the SDK version, and any other service with the framework process
                // name.
                if (resultService instanceof ParcelableService) {
                    ParcelableService parcelableService = (ParcelableService) resultService;
                    parcelableService.setListener(almightyClient);
                    if (resultService instanceof ServiceExtension) {
                        parcelableService.setLabel(Almighty.getSdkVersion());
                    } else {
                        parcelableService.setLabel(processName);
                    }
                }
                return resultService;
            }
        } catch (Exception e) {
            Logger2.info("Almighty.AlmightyClientManager", "getService", e);
            return null;
        }
    }

    public static boolean isReady() {
        return ready;
    }

    /**
     * Builds a BundleInvoker receiver for targetProcess, attaches bundleCallback and replaces any
     * earlier receiver.
     */
    private static void registerIpc(String targetProcess) {
        ipcReceiver = new c_2<>(targetProcess, BundleInvoker.class);
        ipcReceiver.a(bundleCallback);
    }
}
