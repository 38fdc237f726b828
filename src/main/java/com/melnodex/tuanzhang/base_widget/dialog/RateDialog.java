/*
 * Shows a rate prompt whose rate, later and close buttons all route to this dialog's onClick. An
 * unthrottled click runs its button's action, then the caller's optional listener, then closes the
 * dialog; the rate button also tries to open the app's store page. show and dismiss do nothing
 * once LifecycleUtils reports the context as not alive.
 */
package com.melnodex.tuanzhang.base_widget.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.melnodex.tuanzhang.base_widget.AppResources;
import com.valdanor.pinduoduo.lifecycle2.ClickThrottle;
import com.valdanor.pinduoduo.lifecycle2.LifecycleUtils;

public class RateDialog extends Dialog implements View.OnClickListener {

    private View.OnClickListener rateClickListener;
    private View.OnClickListener laterClickListener;
    private View.OnClickListener closeClickListener;
    private Context context;

    public RateDialog(Context context) {
        this(context, AppResources.StyleIds.dialogTheme);
    }

    public RateDialog(Context context, int themeId) {
        super(context, themeId);
        initViews(context);
    }

    private void initViews(Context context) {
        this.context = context;
        setContentView(AppResources.LayoutIds.rateDialog);
        findViewById(AppResources.IdRes.rateButton).setOnClickListener(this);
        findViewById(AppResources.IdRes.laterButton).setOnClickListener(this);
        findViewById(AppResources.IdRes.closeButton).setOnClickListener(this);
    }

    /**
     * Works only with an Activity context, since the intent is started from it; otherwise nothing
     * happens. When nothing resolves the intent it is skipped quietly, and an
     * ActivityNotFoundException shows a short toast.
     */
    private void openMarketPage() {
        if (!(this.context instanceof Activity))
            return;

        Activity activity = (Activity) this.context;
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + activity.getPackageName()));

            if (intent.resolveActivity(activity.getPackageManager()) != null)
                activity.startActivity(intent);
        } catch (ActivityNotFoundException exception) {
            Toast.makeText(this.context, this.context.getString(AppResources.StringIds.noMarketApp),
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onClick(View view) {
        // A throttled click returns early, so neither the listeners nor dismiss run.
        if (ClickThrottle.isThrottled()) {
            return;
        }

        // The store page is opened before the caller's listener runs.
        if (view.getId() == AppResources.IdRes.rateButton) {
            openMarketPage();

            if (rateClickListener != null)
                rateClickListener.onClick(view);
        } else if (view.getId() == AppResources.IdRes.laterButton) {
            if (laterClickListener != null)
                laterClickListener.onClick(view);
        } else if (view.getId() == AppResources.IdRes.closeButton) {
            if (closeClickListener != null)
                closeClickListener.onClick(view);
        }

        // Reached by every unthrottled click, including view ids that match none of the three
        // buttons.
        dismiss();
    }

    public void setLaterClickListener(View.OnClickListener listener) {
        laterClickListener = listener;
    }

    public void setRateClickListener(View.OnClickListener listener) {
        rateClickListener = listener;
    }

    public void setCloseClickListener(View.OnClickListener listener) {
        closeClickListener = listener;
    }

    @Override
    public void show() {
        if (!LifecycleUtils.isContextAlive(context))
            return;

        super.show();
    }

    @Override
    public void dismiss() {
        // Guarded like show, so the dialog is not dismissed once the context is no longer alive.
        if (!LifecycleUtils.isContextAlive(context))
            return;

        super.dismiss();
    }

}
