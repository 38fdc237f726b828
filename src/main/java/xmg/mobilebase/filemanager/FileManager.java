package xmg.mobilebase.filemanager;

import android.content.Context;
/**
 * Holds the app's file policy: the listener for paths outside the app's own storage, the switch
 * that turns deletes off, and the whitelist of allowed outside paths.
 */
public final class FileManager {
    private static final FileManager INSTANCE = new FileManager();

    private volatile Context context;
    private volatile ExternalPathListener externalPathListener;
    private volatile DeleteSwitch deleteSwitch;
    private volatile PathWhitelist pathWhitelist;

    private FileManager() {
    }

    public static FileManager getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public void setExternalPathListener(ExternalPathListener listener) {
        this.externalPathListener = listener;
    }

    public void setDeleteSwitch(DeleteSwitch deleteSwitch) {
        this.deleteSwitch = deleteSwitch;
    }

    public void setPathWhitelist(PathWhitelist whitelist) {
        this.pathWhitelist = whitelist;
    }

    public interface ExternalPathListener {
        void onExternalPath(String path);
    }

    public interface DeleteSwitch {
        boolean isDeleteDisabled();
    }
}
