/*
 * Shows a blocking upgrade notice dialog when a flag is on. The flag is computed once, when the
 * class loads, from the force-update setting and the platform level. showUpgradeNotice posts the
 * dialog to the main thread and tells the caller whether it did so.
 */
package com.melnodex.tuanzhang.base.upgrade;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;

import com.melnodex.tuanzhang.base.storage.ColorUtils;
import com.melnodex.tuanzhang.base.storage.ThreadUtils;
import com.melnodex.tuanzhang.base.storage.TzAbConstants;
import com.melnodex.tuanzhang.base_widget.dialog.DialogFactory;

public class UpgradeNotifier {

    /**
     * Evaluated once at class load: true only when force update is on and the device runs below
     * API 28. It is public and not final, so other code can change it later.
     */
    public static boolean noticeEnabled = TzAbConstants.isForceUpdate()
            && Build.VERSION.SDK_INT < Build.VERSION_CODES.P;

    public static boolean showUpgradeNotice(Context context) {
        if (noticeEnabled) {
            // The dialog is built and shown on the main thread, and it cannot be dismissed by
            // back, an outside tap or a close control.
            ThreadUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    DialogFactory.createBuilder(context)
                            .setTitle("app升级通知")
                            .setMessage("为确保您能正常使用 app 功能，请务必先卸载 app 后前往应用市场重新下载应用")
                            .setCancelable(false)
                            .setButtonColor(ColorUtils.parseColor("#E02E24", 0xFF151516))
                            .setTypeface(Typeface.defaultFromStyle(Typeface.BOLD))
                            .setOutsideCancelable(false)
                            .setCloseable(false)
                            .show();
                }
            });
            // Returns true once the dialog has been posted, which may be before it actually
            // appears.
            return true;
        }
        return false;
    }

}
