package com.valdanor.pinduoduo.bridge.sdk;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The server type chosen on the switch screen, kept in the app's preferences so that it outlives
 * the cleared data of the restart.
 */
public class ServerConfig {
    private static volatile ServerConfig instance;
    private final SharedPreferences preferences;

    private ServerConfig(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences("server_config", Context.MODE_PRIVATE);
    }

    public static ServerConfig getInstance(Context context) {
        if (instance == null) {
            synchronized (ServerConfig.class) {
                if (instance == null) {
                    instance = new ServerConfig(context);
                }
            }
        }
        return instance;
    }

    public Editor edit() {
        return new Editor(preferences.edit());
    }

    public static class Editor {
        private final SharedPreferences.Editor editor;

        Editor(SharedPreferences.Editor editor) {
            this.editor = editor;
        }

        public Editor setServerType(int serverType) {
            editor.putInt("server_type", serverType);
            return this;
        }

        public boolean commit() {
            return editor.commit();
        }
    }
}
