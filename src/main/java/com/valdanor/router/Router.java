package com.valdanor.router;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.valdanor.logger.Logger2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Opens the routes of {@link AptHub} by name and resolves named services to their classes.
 * {@code Router.build(name)} starts a request; {@code go} starts an activity route after the global
 * and the route's own interceptors have seen it, {@code getFragment} creates a fragment route, and
 * {@code getGlobalService}/{@code getModuleService} create the service registered under the name.
 * Classes are loaded by name, so a route whose class is missing only fails when it is used.
 */
public final class Router {

    private static final String TAG = "Router";

    private static final List<RouteInterceptor> globalInterceptors = new ArrayList<>();
    /** name => the one instance of a global service */
    private static final Map<String, Object> globalServices = new HashMap<>();

    private final RouteRequest request;

    private Router(String name) {
        request = new RouteRequest(name);
    }

    public static Router build(String name) {
        return new Router(name);
    }

    public static synchronized void addGlobalInterceptor(RouteInterceptor interceptor) {
        if (interceptor != null && !globalInterceptors.contains(interceptor)) {
            globalInterceptors.add(interceptor);
        }
    }

    /** True when {@code name} is a route or a service. */
    public static boolean hasRoute(String name) {
        return AptHub.routeTable.containsKey(name) || AptHub.serviceTable.containsKey(name);
    }

    public Router with(Bundle extras) {
        Bundle current = request.getExtras();
        if (current == null) {
            request.setExtras(extras);
        } else if (extras != null) {
            current.putAll(extras);
        }
        return this;
    }

    public Router addFlags(int flags) {
        request.addFlags(flags);
        return this;
    }

    public Router anim(int enterAnim, int exitAnim) {
        request.setAnim(enterAnim, exitAnim);
        return this;
    }

    public boolean go(Context context) {
        return go(context, context);
    }

    public boolean go(Fragment fragment) {
        return go(fragment, fragment.getActivity());
    }

    private boolean go(Object source, Context context) {
        if (context == null) {
            Logger2.warn(TAG, "go %s: no context", request.getName());
            return false;
        }
        Class<?> target = targetClass();
        if (target == null) {
            return false;
        }
        if (intercepted(source)) {
            Logger2.info(TAG, "route %s intercepted", request.getName());
            return false;
        }
        Intent intent = new Intent(context, target);
        if (request.getExtras() != null) {
            intent.putExtras(request.getExtras());
        }
        int flags = request.getFlags();
        if (!(context instanceof Activity)) {
            flags |= Intent.FLAG_ACTIVITY_NEW_TASK;
        }
        intent.addFlags(flags);
        if (source instanceof Fragment) {
            ((Fragment) source).startActivity(intent);
        } else {
            context.startActivity(intent);
        }
        if ((request.getEnterAnim() != 0 || request.getExitAnim() != 0) && context instanceof Activity) {
            ((Activity) context).overridePendingTransition(request.getEnterAnim(), request.getExitAnim());
        }
        return true;
    }

    /**
     * Creates the route's fragment with the extras as its arguments; null when the route is
     * unknown or its class can't be created.
     */
    public Object getFragment(Context context) {
        Class<?> target = targetClass();
        if (target == null) {
            return null;
        }
        try {
            Object fragment = target.newInstance();
            if (fragment instanceof Fragment && request.getExtras() != null) {
                ((Fragment) fragment).setArguments(request.getExtras());
            }
            return fragment;
        } catch (Exception e) {
            Logger2.error(TAG, "getFragment " + request.getName(), e);
            return null;
        }
    }

    /** The one instance of the service registered under this name; null when there is none. */
    public <T> T getGlobalService(Class<T> type) {
        String name = request.getName();
        synchronized (globalServices) {
            Object service = globalServices.get(name);
            if (service == null) {
                service = newService(type);
                if (service == null) {
                    return null;
                }
                globalServices.put(name, service);
            }
            return type.cast(service);
        }
    }

    /** A new instance of the service registered under this name; null when there is none. */
    public <T> T getModuleService(Class<T> type) {
        Object service = newService(type);
        return service == null ? null : type.cast(service);
    }

    private Object newService(Class<?> type) {
        String className = AptHub.serviceTable.get(request.getName());
        if (className == null) {
            Logger2.warn(TAG, "no service %s", request.getName());
            return null;
        }
        try {
            Object service = Class.forName(className).newInstance();
            if (!type.isInstance(service)) {
                Logger2.error(TAG, "service %s is no %s", className, type.getName());
                return null;
            }
            return service;
        } catch (Throwable t) {
            Logger2.error(TAG, "service " + request.getName() + " (" + className + ")", t);
            return null;
        }
    }

    private Class<?> targetClass() {
        String className = AptHub.routeTable.get(request.getName());
        if (className == null) {
            Logger2.warn(TAG, "no route %s", request.getName());
            return null;
        }
        try {
            return Class.forName(className);
        } catch (Throwable t) {
            Logger2.error(TAG, "route " + request.getName() + " (" + className + ")", t);
            return null;
        }
    }

    private boolean intercepted(Object source) {
        List<RouteInterceptor> interceptors;
        synchronized (Router.class) {
            interceptors = new ArrayList<>(globalInterceptors);
        }
        List<String> names = AptHub.targetInterceptorsTable.get(request.getName());
        if (names != null) {
            for (String name : names) {
                RouteInterceptor interceptor = interceptor(name);
                if (interceptor != null) {
                    interceptors.add(interceptor);
                }
            }
        }
        for (RouteInterceptor interceptor : interceptors) {
            if (interceptor.intercept(source, request)) {
                return true;
            }
        }
        return false;
    }

    private static RouteInterceptor interceptor(String name) {
        synchronized (AptHub.interceptorInstances) {
            RouteInterceptor interceptor = AptHub.interceptorInstances.get(name);
            if (interceptor == null) {
                String className = AptHub.interceptorTable.get(name);
                if (className == null) {
                    return null;
                }
                try {
                    interceptor = (RouteInterceptor) Class.forName(className).newInstance();
                    AptHub.interceptorInstances.put(name, interceptor);
                } catch (Throwable t) {
                    Logger2.error(TAG, "interceptor " + name, t);
                    return null;
                }
            }
            return interceptor;
        }
    }
}
