package xmg.mobilebase.filemanager;

import android.content.Context;

/**
 * The app's file-access policy, set up in TzApp.attachBaseContext: who hears of access to paths
 * outside the app's folders, whether deleting is switched off, and which paths are allowed.
 * The file hooks (SensitiveApiHook) consult it.
 */
public final class FileManager {

    /** Told of each access to a path outside the app's own folders. */
    public interface ExternalPathListener {
        void onExternalPath(String path);
    }

    /** Whether deleting files is switched off. */
    public interface DeleteSwitch {
        boolean isDeleteDisabled();
    }

    private static final FileManager instance = new FileManager();

    private Context context;
    private ExternalPathListener externalPathListener;
    private DeleteSwitch deleteSwitch;
    private PathWhitelist pathWhitelist;

    private FileManager() {
    }

    public static FileManager getInstance() {
        return instance;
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

    public void setPathWhitelist(PathWhitelist pathWhitelist) {
        this.pathWhitelist = pathWhitelist;
    }
}
