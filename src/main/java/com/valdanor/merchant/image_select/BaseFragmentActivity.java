/*
 * Base activity that colors the status bar when it is created and sends a back-navigation click to
 * onBackPressed. setStatusBarColor chooses a color and applies it to the window on Lollipop and
 * later. When dark icons are supported, it then calls applyStatusBarStyle, which picks either a
 * vendor helper class or the standard decor-view flags. isLightStatusBarSupported controls both
 * the color fallback and that step, so changing it affects both paths.
 */
package com.valdanor.merchant.image_select;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.valdanor.merchant.image_editor.ImageEditorResources;
import com.valdanor.merchant.image_select.util.FlymeUtils;
import com.valdanor.merchant.image_select.util.MiuiUtils;

import java.util.ArrayList;
import java.util.List;

public class BaseFragmentActivity extends FragmentActivity
        implements View.OnClickListener {

    protected LinearLayout titleBar;
    protected TextView titleView;
    protected TextView actionView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate so the window exists; true requests dark status-bar icons.
        setStatusBarColorRes(ImageEditorResources.Colors.statusBar,true);
    }

    public void setStatusBarColorRes(int colorRes, boolean darkMode) {
        setStatusBarColor(getResources().getColor(colorRes), darkMode);
    }

    public void setStatusBarColor(int color, boolean darkMode) {
        // Dark status bar icons are not available: fall back to a black bar
        int statusColor = isLightStatusBarSupported() || !darkMode ? color : Color.BLACK;
        // Window.setStatusBarColor exists only from Lollipop; older versions keep their default
        // bar and go straight to the icon-style step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            // The window draws the status-bar background only with this flag set and the
            // translucent flag cleared; without both, the color set below does not show.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // On this one manufacturer with dark mode, the bar is forced to black whatever color
            // was computed.
            if ("OPPO".equalsIgnoreCase(Build.MANUFACTURER) && darkMode) {
                window.setStatusBarColor(Color.BLACK);
            } else {
                window.setStatusBarColor(statusColor);
            }
        }

        if (isLightStatusBarSupported()) {
            applyStatusBarStyle(statusColor, darkMode);
        }
    }

    public void applyStatusBarStyle(int color, boolean darkMode) {
        // The vendor helpers are tried first. On the second vendor's system, the standard decor
        // flags are also applied from Marshmallow on.
        if (MiuiUtils.isMiui()) {
            MiuiUtils.setDarkStatusBar(this, darkMode);
        } else if (FlymeUtils.isFlyme()) {
            FlymeUtils.setDarkStatusBar(this, darkMode);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                applyDecorFlags(color, darkMode);
            }
        } else {
            applyDecorFlags(color, darkMode);
        }
    }

    public boolean isLightStatusBarSupported() {
        // True on Marshmallow and later unless the model is listed, and true on either vendor
        // system at any API level.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !isBlacklistedDevice())
                || MiuiUtils.isMiui()
                || FlymeUtils.isFlyme();
    }

    private boolean isBlacklistedDevice() {
        try {
            // A MODEL value starting with the listed prefix returns true. Any other model, or any
            // exception thrown while checking, returns false.
            List blackList = new ArrayList<String>();
            String ZUK = "ZUK";
            blackList.add(ZUK);
            String model = android.os.Build.MODEL;
            for (String item : (List<String>) blackList) {
                if (model.startsWith(item)) {
                    return true;
                }
            }
        } catch (Throwable throwable) {

        }
        return false;
    }

    private void applyDecorFlags(int color, boolean darkMode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int uiFlags = getWindow().getDecorView().getSystemUiVisibility();

            if (darkMode) {
                // Dark mode adds the light-status-bar flag, which the platform draws as dark
                // icons, and then sets the color. The else branch clears that flag but keeps the
                // bar color set earlier.
                uiFlags = uiFlags | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                getWindow().getDecorView().setSystemUiVisibility(uiFlags);
                getWindow().setStatusBarColor(color);
            } else {
                // & binds tighter than |, so the light flag is cleared first and the fullscreen
                // layout flag is then added.
                uiFlags = uiFlags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
                getWindow().getDecorView().setSystemUiVisibility(uiFlags);
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == ImageEditorResources.ImageEditorIds.navBack) {
            onBackPressed();
        }
    }

}
