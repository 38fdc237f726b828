/*
 * Shows a help page built entirely in code, with no layout resource, that answers two upgrade
 * problems: a blocked permission to install unknown apps, and a network failure while downloading
 * the package. onCreate sets the content from buildContentLayout, which stacks a title bar with a
 * back button over a white body of text blocks, dividers and a permission button. It then makes
 * the status bar white with dark icons. The app label from getAppName is inserted into the
 * permission texts, and the button opens the system's unknown-sources settings for this package on
 * Android 8.0 and later.
 */
package com.valdanor.app_upgrade.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valdanor.app_upgrade.AppResources;
import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.basekit.util.MeizuUtil;
import com.valdanor.pinduoduo.basekit.util.MiuiUtil;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;

public class SolutionActivity extends Activity {
    /**
     * Pixel sizes are computed once per instance from dp values, so they match the display density
     * at creation.
     */
    private final int lineHeight = ScreenUtil.dpToPx(1.0F);
    private final int paddingSmall = ScreenUtil.dpToPx(10.0F);
    private final int paddingMedium = ScreenUtil.dpToPx(12.0F);
    private final int paddingLarge = ScreenUtil.dpToPx(16.0F);
    private final int marginLarge = ScreenUtil.dpToPx(20.0F);
    private final int titleBarHeight = ScreenUtil.dpToPx(44.0F);

    /**
     * The content is set before the API check, so older devices still get the page, just without
     * the status bar styling.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(buildContentLayout());
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        if (this.getWindow() == null) {
            return;
        }
        Window window = this.getWindow();
        // Clearing the translucent flag and enabling system bar backgrounds is needed for
        // setStatusBarColor to take effect.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.WHITE);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        // Dark icons are requested because the status bar was just made white.
        setStatusBarLightMode(true);
    }

    /**
     * ORs the light-status-bar flag into the existing visibility bits, so the other bits are kept.
     * Below Android 6.0 it does nothing.
     */
    private void setLightStatusBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final View view = getWindow().getDecorView();
            int vis = view.getSystemUiVisibility();
            vis |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            view.setSystemUiVisibility(vis);
        }
    }

    /**
     * The dark argument reaches only the two vendor helpers; the standard flag is always set to
     * light mode, whatever dark is. The vendor checks come first, and each branch still ends by
     * setting the standard flag where the version supports it.
     */
    public void setStatusBarLightMode(boolean dark) {
        if (MeizuUtil.isMeizuDevice()) {
            // 魅族状态栏的icon适配
            MeizuUtil.setStatusBarDarkIcon(this, dark);
            setLightStatusBar();
        } else if (MiuiUtil.isMiui()) {
            // 小米MIUI状态栏的icon适配
            MiuiUtil.setMiuiDarkIcon(this, dark);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                setLightStatusBar();
            }
        } else {
            setLightStatusBar();
        }
    }

    // 描边颜色 #ffe02e24 的圆角矩形
    private GradientDrawable createStrokeDrawable(int strokeWidth, float radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setCornerRadius(radius);
        drawable.setStroke(strokeWidth, Color.parseColor("#ffe02e24"));
        return drawable;
    }

    /**
     * The body's height is WRAP_CONTENT, so the container's gray background fills the space below
     * the last text block.
     */
    private View buildContentLayout() {
        LinearLayout container = new LinearLayout(this);
        LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        container.setLayoutParams(containerParams);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setBackgroundColor(Color.parseColor("#fff4f4f4"));
        container.setFitsSystemWindows(false);

        container.addView(buildTitleBar());
        container.addView(buildBody());
        return container;
    }

    /**
     * The title text is added before the back button, so in this RelativeLayout the button is
     * drawn over the full-width title and gets taps within its square.
     */
    private View buildTitleBar() {
        RelativeLayout title = new RelativeLayout(this);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, titleBarHeight);
        title.setLayoutParams(titleParams);
        title.setBackgroundColor(Color.parseColor("#ffffffff"));

        ImageView backBtn = new ImageView(this);
        // A square of titleBarHeight at the top left, since no alignment rules are set.
        backBtn.setLayoutParams(new RelativeLayout.LayoutParams(titleBarHeight, titleBarHeight));
        backBtn.setImageResource(AppResources.Drawables.backIcon);
        backBtn.setPadding(paddingSmall, paddingMedium, paddingMedium, paddingSmall);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes only this activity, returning to whatever screen started it.
                finish();
            }
        });

        // title text
        title.addView(createTextView(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, "解决方案", 17, "#151516", false,
                Gravity.CENTER, 0, 0, 0, 0));

        title.addView(backBtn);
        return title;
    }

    /**
     * Children stack vertically in the order added: a divider, the permission question and answer,
     * the button, a gray gap, then the network question and its guidance blocks.
     */
    private View buildBody() {
        LinearLayout container = new LinearLayout(this);
        LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        container.setLayoutParams(containerParams);
        container.setBackgroundColor(Color.parseColor("#FFFFFF"));
        container.setOrientation(LinearLayout.VERTICAL);

        // Looked up once and inserted into both permission texts.
        String appName = getAppName(this);
        // 分隔线
        container.addView(createDivider(1, 0, lineHeight, 0, "#D2D2D2"));

        // info1
        container.addView(createTextView(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,
                "升级时提示“系统已禁止" + appName + "安装未知应用权限”怎么办？", 17, "#151516", true,
                Gravity.NO_GRAVITY, paddingMedium, paddingLarge, paddingMedium, 0));

        String info1 = "在升级的过程中出现该提示，可能是因为您禁止了" + appName + "安装应用的权限，您可以点击下方按钮，开启权限后重试。";
        container.addView(createTextView(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,
                info1, 15, "#58595B", false, Gravity.NO_GRAVITY, paddingMedium, paddingLarge, paddingMedium, 0));

        // 开启权限按钮
        TextView openPermissionBtn = createTextView(ScreenUtil.dpToPx(250.0F), ScreenUtil.dpToPx(45.0F),
                "开启安装未知应用权限", 17, "#E02E24", false,
                Gravity.CENTER, 0, 0, 0, 0);
        ((LinearLayout.LayoutParams) openPermissionBtn.getLayoutParams()).gravity = Gravity.CENTER_HORIZONTAL;
        ((LinearLayout.LayoutParams) openPermissionBtn.getLayoutParams()).setMargins(0, marginLarge, 0, marginLarge);
        // Replaces the white background set in createTextView with an outlined rounded rectangle:
        // a 1dp stroke and 4dp corners.
        openPermissionBtn.setBackgroundDrawable(createStrokeDrawable(lineHeight, ScreenUtil.dpToPx(4.0F)));
        openPermissionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_MANAGE_UNKNOWN_APP_SOURCES exists from Android 8.0, so on older versions
                // the tap does nothing. The package: URI opens the setting for this app only.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getPackageName()));
                    startActivity(intent);
                }
            }
        });
        container.addView(openPermissionBtn);

        // 间隔
        container.addView(createDivider(ScreenUtil.dpToPx(8.0F), 0, 0, 0, "#fff4f4f4"));

        // info2
        container.addView(createTextView(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,
                "升级时提示“网络异常，下载安装包失败”怎么办？", 17, "#151516", true,
                Gravity.NO_GRAVITY, paddingMedium, paddingLarge, paddingMedium, ScreenUtil.dpToPx(15.0F)));

        String info2 = "请按照如下操作，检查本地网络状况后重试\n如需要连接到互联网，请参考以下几点：";
        container.addView(createTextView(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,
                info2, 15, "#151516", false, Gravity.NO_GRAVITY, paddingMedium, 0, paddingMedium, 0));

        String info3 = "1）检查手机中的无线局域网设置，查看是否有可接入的无线局域网信号；\n" +
                "2）检查手机是否已接入移动网络，并且手机没有被停机；";
        container.addView(createTextView(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,
                info3, 15, "#58595B", false,
                Gravity.NO_GRAVITY, paddingMedium, ScreenUtil.dpToPx(8.0F), paddingMedium, 0));

        container.addView(createTextView(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,
                "如果您已接入无线局域网：", 15, "#151516", false, Gravity.NO_GRAVITY, paddingMedium, paddingMedium, paddingMedium, 0));

        String info4 = "1）请检查您所连接的无线局域网热点是否已接入互联网，或该热点是否已允许您的设备访问互联网；\n" +
                "2）请检查本地的无线网络或手机信号情况，信号差的时候也无法正常获取数据";
        container.addView(createTextView(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,
                info4, 15, "#58595B", false,
                Gravity.NO_GRAVITY, paddingMedium, ScreenUtil.dpToPx(8.0F), paddingMedium, marginLarge));

        return container;
    }

    /**
     * The text size uses dp units, not sp, so it does not follow the user's font scale. color must
     * be a string Color.parseColor accepts, or it throws IllegalArgumentException. gravity places
     * the text inside the view, while the layout params place the view in its parent. Every text
     * gets a white background and 10px of extra line spacing.
     */
    private TextView createTextView(int width, int height, String text, int size, String color, boolean bold,
                                    int gravity, int paddingLeft, int paddingTop, int paddingRight, int paddingBottom) {
        TextView textView = new TextView(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
        textView.setLayoutParams(params);
        textView.setText(text);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
        textView.setTextColor(Color.parseColor(color));
        TextPaint paint = textView.getPaint();
        // Fake bold thickens the drawn glyphs without needing a bold typeface.
        paint.setFakeBoldText(bold);
        textView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        textView.setGravity(gravity);
        textView.setBackgroundColor(Color.parseColor("#ffffffff"));
        textView.setLineSpacing(10, 1);
        return textView;
    }

    /**
     * The bottom margin is always 0; callers set only the height and the left, top and right
     * margins.
     */
    private View createDivider(int height, int left, int top, int right, String color) {
        View lineView = new View(this);
        // The width always fills the parent.
        LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        lineParams.setMargins(left, top, right, 0);
        lineView.setLayoutParams(lineParams);
        lineView.setBackgroundColor(Color.parseColor(color));
        return lineView;
    }

    /**
     * Starts from the string resource and replaces it with the package label when the lookup
     * works. The label is cast to String. If it is some other CharSequence, the cast throws, the
     * catch logs it and the resource name is kept, because the assignment never completes. A
     * failed lookup is handled the same way.
     */
    private static String getAppName(Context context) {
        String appName = context.getString(AppResources.Strings.appName);
        // get app label
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo applicationInfo = pm.getApplicationInfo(context.getApplicationInfo().packageName, 0);
            if (applicationInfo != null) {
                appName = (String) pm.getApplicationLabel(applicationInfo);
            }
        } catch (Throwable e) {
            Logger2.info("Upgrade.SolutionActivity", e);
        }

        Logger2.info("Upgrade.SolutionActivity", "getAppName: %s", appName);
        return appName;
    }
}
