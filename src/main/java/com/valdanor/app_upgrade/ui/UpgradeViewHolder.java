/*
 * Builds the view for an upgrade dialog from an AppUpgradeInfo and exposes setters for its images,
 * button and listeners; the host takes the finished view from getRootView. The constructor picks
 * one of two layouts by a permission-fix switch, fills title, subtitle, tips and button text, and
 * sizes the picture as a square. A picture already saved on disk is decoded and applied through
 * posted tasks, unless setImageResId has been called by the time the apply step runs; with no
 * saved file it starts a picture download instead. Only the layout with the install-solution view
 * registers this object as a click listener, and that click opens SolutionActivity.
 */
package com.valdanor.app_upgrade.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdanor.app_upgrade.AppResources;
import com.valdanor.app_upgrade.DownloadPictureManager;
import com.valdanor.app_upgrade.PDDAppUpgradeImpl;
import com.valdanor.app_upgrade.UpgradeConfig;
import com.valdanor.app_upgrade.model.AppUpgradeInfo;
import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.executor.ThreadBiz;
import com.valdanor.pinduoduo.executor.ThreadPoolManager;

import java.io.File;

public class UpgradeViewHolder implements View.OnClickListener {

    private AppUpgradeInfo upgradeInfo;
    private ImageView pictureView;
    private ImageView closeView;
    private TextView actionButton;
    private View rootView;
    /**
     * -1 marks that no local image resource was set; the deferred bitmap apply step checks this
     * field, so a later setImageResId call is not overwritten by the downloaded picture.
     */
    private int imageResId = -1;

    public UpgradeViewHolder(Activity activity, AppUpgradeInfo appUpgradeInfo) {
        this.upgradeInfo = appUpgradeInfo;

        View upgradeDialogView;
        // The two layouts differ in which container gets the rounded background and whether an
        // install-solution entry exists; the close view is brought to the front only in the
        // solution layout.
        if (PDDAppUpgradeImpl.isPermissionFixEnabled()) {
            upgradeDialogView = activity.getLayoutInflater().inflate(AppResources.Layout.upgradeDialogWithSolution, null);
            View installSolution = upgradeDialogView.findViewById(AppResources.Id.installSolution);
            if (installSolution != null) {
                installSolution.setOnClickListener(this);
            }
            View dialog = upgradeDialogView.findViewById(AppResources.Id.dialog);
            if (dialog != null) {
                dialog.setBackgroundDrawable(createRoundedBackground("#ffffff", ScreenUtil.dpToPx(8.0f)));
            }
            closeView = upgradeDialogView.findViewById(AppResources.Id.close);
            if (closeView != null) {
                closeView.bringToFront();
            }
        } else {
            upgradeDialogView = activity.getLayoutInflater().inflate(AppResources.Layout.upgradeDialog, null);
            View baseDialog = upgradeDialogView.findViewById(AppResources.Id.baseDialog);
            if (baseDialog != null) {
                baseDialog.setBackgroundDrawable(createRoundedBackground("#ffffff", ScreenUtil.dpToPx(8.0f)));
            }
            closeView = upgradeDialogView.findViewById(AppResources.Id.close);
        }

        // The lookups from here on have no null check, so both layouts must contain bgTop, title,
        // subTitle, picture, description and actionButton.
        View bgTopView = upgradeDialogView.findViewById(AppResources.Id.bgTop);
        bgTopView.setBackgroundDrawable(createGradientBackground());

        TextView titleView = upgradeDialogView.findViewById(AppResources.Id.title);
        titleView.setText(appUpgradeInfo.title);

        TextView subTitleView = upgradeDialogView.findViewById(AppResources.Id.subTitle);

        pictureView = upgradeDialogView.findViewById(AppResources.Id.picture);

        final String picturePath = UpgradeConfig.getInstance().getPicturePath();
        // Decoding runs inside a posted task and applying the bitmap is posted once more, so the
        // picture is set after construction; decode errors are caught and only logged, leaving the
        // layout's default image.
        if (!TextUtils.isEmpty(picturePath) && new File(picturePath).exists()) {
            ThreadPoolManager.getInstance().postMainHandlerTask(ThreadBiz.Upgrade, "UpgradeViewHolder#UpgradeViewHolder", new Runnable() {
                @Override
                public void run() {
                    try {
                        final Bitmap bitmap = BitmapFactory.decodeFile(picturePath);
                        ThreadPoolManager.getInstance().createGroupMainHandler(ThreadBiz.Upgrade).postTask("UpgradeViewHolder#UpgradeViewHolder", new Runnable() {
                            @Override
                            public void run() {
                                Logger2.info("UpgradeViewHolder", "useDownloadPicture");
                                // 未设置本地图片资源时才使用下载的图片
                                if (imageResId == -1) {
                                    pictureView.setImageBitmap(bitmap);
                                }
                            }
                        });
                    } catch (Exception e) {
                        Logger2.error("UpgradeViewHolder", "解析图片失败");
                    }
                }
            });
        } else {
            // Without a saved file the picture is fetched instead; nothing in this constructor
            // applies the fetched result, so this dialog keeps the layout's image.
            DownloadPictureManager.downloadPicture(activity);
        }
        adjustPictureSize(activity);

        if (TextUtils.isEmpty(appUpgradeInfo.subtitle)) {
            subTitleView.setVisibility(View.GONE);
        } else {
            subTitleView.setText(appUpgradeInfo.subtitle);
        }

        TextView descriptionView = upgradeDialogView.findViewById(AppResources.Id.description);
        descriptionView.setText(appUpgradeInfo.tips);

        actionButton = upgradeDialogView.findViewById(AppResources.Id.actionButton);
        GradientDrawable buttonBg = createRoundedBackground("#e02E24", ScreenUtil.dpToPx(5.0f));
        actionButton.setBackgroundDrawable(buttonBg);
        // An empty okText leaves the layout's own button text; resetButtonText can later put the
        // default string there.
        if (!TextUtils.isEmpty(appUpgradeInfo.okText)) {
            actionButton.setText(appUpgradeInfo.okText);
        }
        this.rootView = upgradeDialogView;
    }

    /**
     * The field is set before the image, so the pending download-picture step sees it and skips,
     * and the resource stays even if the bitmap arrives later.
     */
    public void setImageResId(int imageResId) {
        this.imageResId = imageResId;
        pictureView.setImageResource(imageResId);
    }

    public void setButtonBackgroundResId(int buttonBackgroundResId) {
        actionButton.setBackgroundResource(buttonBackgroundResId);
    }

    private void adjustPictureSize(Activity activity) {
        WindowManager wm = activity.getWindowManager();

        DisplayMetrics metric = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metric);

        // The picture is a square at 18% of the display height, truncated: a display 2000 px tall
        // gives 360 by 360 px.
        int size = (int) (metric.heightPixels * 0.18);

        ViewGroup.LayoutParams layoutParams = pictureView.getLayoutParams();
        layoutParams.height = size;
        layoutParams.width = size;

        pictureView.setLayoutParams(layoutParams);
    }

    public void setActionClickListener(View.OnClickListener onClickListener) {
        actionButton.setOnClickListener(onClickListener);
    }

    public void hideCloseView() {
        // INVISIBLE rather than GONE, so the close view keeps its space in the layout.
        closeView.setVisibility(View.INVISIBLE);
    }

    public void setCloseClickListener(View.OnClickListener onClickListener) {
        closeView.setOnClickListener(onClickListener);
    }

    public void resetButtonText() {
        // Fills in the default text only when okText is empty, so a label supplied with the
        // upgrade info is never replaced.
        if (TextUtils.isEmpty(upgradeInfo.okText)) {
            actionButton.setText(AppResources.Strings.defaultActionText);
        }
    }

    public View getRootView() {
        return rootView;
    }

    /**
     * Color.parseColor throws IllegalArgumentException for a string it cannot parse, and every
     * caller here passes a fixed colour literal.
     */
    private GradientDrawable createRoundedBackground(String color, float cornerRadius) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        gradientDrawable.setCornerRadius(cornerRadius);
        gradientDrawable.setColor(Color.parseColor(color));
        return gradientDrawable;
    }

    private GradientDrawable createGradientBackground() {
        // Vertical gradient from the first parsed colour at the top to the second at the bottom,
        // used as the bgTop background.
        int[] colors = {Color.parseColor("#00000000"), Color.parseColor("#ffffffff")};
        return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
    }

    @Override
    public void onClick(View view) {
        // Only the install-solution view uses this listener, and only in the solution layout; the
        // close view and the action button get their listeners through the setters.
        if (view.getId() == AppResources.Id.installSolution) {
            Intent intent = new Intent(view.getContext(), SolutionActivity.class);
            view.getContext().startActivity(intent);
        }
    }
}
