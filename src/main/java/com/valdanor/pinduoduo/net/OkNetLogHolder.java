/*
 * Builds one process-wide OkNetLog the first time getInstance runs. The private constructor tries
 * to create implClass by reflection. When implClass is null or fails to construct, it installs a
 * no-op logger instead, so getLog never returns null.
 */
package com.valdanor.pinduoduo.net;

import com.valdanor.logger.Logger2;

import okhttp3.Request;
import okhttp3.Response;

public class OkNetLogHolder {
    private static OkNetLog instance;
    private static Class<? extends OkNetLog> implClass = null;

    /**
     * This class loads only on the first getInstance call. The JVM's class-initialization lock
     * therefore makes construction both lazy and single-threaded.
     */
    private static class InstanceHolder {
        private static final OkNetLogHolder INSTANCE = new OkNetLogHolder();
    }

    private OkNetLogHolder() {
        if (instance == null) {
            try {
                if (implClass != null) {
                    // newInstance needs an accessible no-argument constructor. Any exception it
                    // throws is only logged, and the finally block then installs the no-op logger.
                    instance = implClass.newInstance();
                    if (instance != null) {
                        Logger2.info("OkNetLogHolder", "realOkNetLogClass reflect success");
                    } else {
                        Logger2.info("OkNetLogHolder", "realOkNetLogClass reflect failed");
                    }
                } else {
                    Logger2.info("OkNetLogHolder", "realOkNetLogClass empty");
                }
            } catch (Exception e) {
                Logger2.info("OkNetLogHolder", e.toString());
            } finally {
                // 没有可用的实现时，使用空实现
                if (instance == null) {
                    Logger2.info("OkNetLogHolder", "default iOkNetLog");
                    instance = new OkNetLog() {
                        @Override
                        public void onNetLog(long count, Request request, Response response) {

                        }
                    };
                }
            }
        } else {
            Logger2.info("OkNetLogHolder", "realOkNetLogClass not null");
        }
    }

    public static OkNetLogHolder getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public OkNetLog getLog() {
        return instance;
    }

}
