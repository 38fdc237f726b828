/*
 * Draws a horizontal bar of tabs, each with an icon, an optional title, a red dot and a text
 * badge, all driven by a parallel list of TabItem records. Public mutators change the records and
 * then post a refresh that rebinds every child view from its record, so view state is always
 * rebuilt from data rather than patched. Child index and list index must stay aligned, which holds
 * because addTab appends to both together and nothing removes tabs. Selection notifies the single
 * listener only when the user clicks a tab.
 */
package com.melnodex.tuanzhang.webframe;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.melnodex.tuanzhang.app.PddApp;
import com.melnodex.tuanzhang.base.storage.ColorUtils;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.logger.Logger2;

import java.util.LinkedList;

public class PageTabBar extends FrameLayout {

    /**
     * Per-tab state read by bindTab: for each selection state, a non-zero icon resource id takes
     * priority over the icon URL.
     */
    public static class TabItem {
        String iconUrlNormal;
        String iconUrlSelected;
        int iconResNormal;
        int iconResSelected;
        String subtitle;
        boolean selected = false;
        boolean showRedDot;
        String badgeText;
        int badgeBackgroundColor;
        int badgeTextColor;

        /**
         * Restores the badge and dot defaults; updateTab calls this first so a new badge type
         * never inherits fields from the previous one.
         */
        void resetState() {
            showRedDot = false;
            badgeText = "";
            badgeBackgroundColor = 0;
            badgeTextColor = Color.WHITE;
        }

        public TabItem() {
            resetState();
        }
    }

    public interface OnTabSelectedListener {
        void onTabSelected(int index);
    }

    private LinearLayout tabContainer;
    private int spareSlot = 0;
    private LinkedList<TabItem> tabItems = new LinkedList<>();
    /**
     * Index into tabItems of the one tab whose selected flag is true; it starts at 0 even before
     * any tab exists.
     */
    private int selectedIndex = 0;
    /**
     * Both text colours stay 0, which is fully transparent, until updateColors has run.
     */
    private int selectedTextColor;
    private int normalTextColor;
    private ImageView backgroundView;
    private OnTabSelectedListener tabListener;

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        backgroundView = findViewById(R.id.tab_bar_background);
        tabContainer = findViewById(R.id.tab_container);
    }

    /**
     * The work is posted to the view's queue, and requestRefresh posts another task behind it, so
     * the rebind always sees the newly parsed colours.
     */
    public void updateColors(
            final String colorNormal, final String colorSelected,
            final String background, final String borderColor)
    {
        post(new Runnable() {
            @Override
            public void run() {
                applyTextColors(colorNormal, colorSelected);
                applyTabBackground(background, borderColor);

                requestRefresh();
            }
        });
    }

    private void applyTextColors(String normal, String selected) {
        normalTextColor = ColorUtils.parseColor(normal, getResources().getColor(R.color.tab_text_normal));
        selectedTextColor = ColorUtils.parseColor(selected, getResources().getColor(R.color.tab_text_selected));
    }

    private void applyTabBackground(String background, String borderColor) {
        // Stroke width is half of one dp and never below 1 px: if dpToPx(1) gives 3, 1.5 truncates
        // to 1; if it gives 4, the width is 2.
        int lineHeight = 1;
        float lineHeightF = ((float) ScreenUtil.dpToPx(1)) / 2.f;
        if (lineHeightF > 1) {
            lineHeight = (int) lineHeightF;
        }

        GradientDrawable bg = new GradientDrawable();
        bg.setColor(ColorUtils.parseColor(background, Color.WHITE));

        GradientDrawable border = new GradientDrawable();
        border.setShape(GradientDrawable.RECTANGLE);
        border.setColor(Color.TRANSPARENT);
        // Only the exact string white selects the translucent stroke; any other value, including
        // null, gets the grey one.
        if ("white".equals(borderColor)) {
            border.setStroke(lineHeight, Color.parseColor("#33ffffff"));
        } else {
            border.setStroke(lineHeight, Color.parseColor("#d9d9d9"));
        }

        LayerDrawable ld = new LayerDrawable(new Drawable[]{bg, border});
        // Negative insets push the border's left, right and bottom strokes just outside the
        // bounds, so only its top edge shows as a divider line.
        ld.setLayerInset(1, -lineHeight, 0, -lineHeight, -lineHeight);
        backgroundView.setImageDrawable(ld);
    }

    public PageTabBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setClickListener(OnTabSelectedListener listener) {
        tabListener = listener;
    }

    /**
     * A tab without a subtitle must have both icon resource ids or it is logged and dropped; an
     * empty but non-null subtitle skips this check.
     */
    public void addTab(final TabItem data) {
        if (data.subtitle == null) {
            if (data.iconResNormal == 0 || data.iconResSelected == 0) {
                Logger2.error("PageTabBar", "illegal data");
                return;
            }
        }
        ViewGroup tab = (ViewGroup) (LayoutInflater.from(getContext()).inflate(
                R.layout.tab_item,
                tabContainer,
                false));

        // This bind uses the colours current at add time; a later refresh rebinds with whatever
        // updateColors has set since.
        bindTab(tab, data);

        tab.setOnClickListener(view -> onTabClicked(view));

        tabItems.add(data);
        tabContainer.addView(tab);
    }

    private void onTabClicked(View tab) {
        // The clicked view's child position doubles as its index in tabItems, because both were
        // appended in the same order.
        int tabIndex = tabContainer.indexOfChild(tab);
        selectTab(tabIndex);
        notifyTabSelected();
    }

    /**
     * Throws if no tab has been added, since tabItems.get runs before any size check. Any index
     * outside 1..size-1 falls back to 0, so with three tabs selectTab(5) selects the first. Unlike
     * a click, this does not notify the listener.
     */
    public void selectTab(int index) {
        tabItems.get(selectedIndex).selected = false;

        if (index > 0 && index < tabItems.size()) {
            selectedIndex = index;
        } else {
            selectedIndex = 0;
        }

        tabItems.get(selectedIndex).selected = true;
        requestRefresh();
    }

    public void updateTab(int index, String type, String text, String colorBackground, String colorText) {
        // Both colours are parsed up front even when the type does not use them; unparsable input
        // falls back to transparent and white.
        int colAbg = ColorUtils.parseColor(colorBackground, Color.TRANSPARENT);
        int colText = ColorUtils.parseColor(colorText, Color.WHITE);
        // Only the matching index is touched, so an out-of-range index changes nothing but still
        // schedules a refresh.
        for (int idx = 0; idx < tabItems.size(); idx++) {
            if (idx != index) {
                continue;
            }
            // Any unrecognised type leaves the tab with the badge and dot cleared by this reset.
            tabItems.get(idx).resetState();
            if ("redDot".equals(type)) {
                tabItems.get(idx).showRedDot = true;
            } else if ("text".equals(type)) {
                tabItems.get(idx).badgeText = text;
                tabItems.get(idx).badgeBackgroundColor = colAbg;
                tabItems.get(idx).badgeTextColor = colText;
            } else if ("none".equals(type)) {
                tabItems.get(idx).showRedDot = false;
                tabItems.get(idx).badgeText = "";
            }
        }
        requestRefresh();
    }

    private void requestRefresh() {
        // Rebinding is deferred to the view queue, so several updates in a row each post a full
        // pass over all tabs.
        post(() -> refreshAllTabs());
    }

    private void refreshAllTabs() {
        for (int idx = 0; idx < tabItems.size(); idx++) {
            View tab = tabContainer.getChildAt(idx);
            TabItem data = tabItems.get(idx);
            bindTab(tab, data);
        }
    }

    private void notifyTabSelected() {
        if (tabListener != null) {
            tabListener.onTabSelected(selectedIndex);
        }
    }

    /**
     * Rebuilds one tab's children entirely from its record: badge background and tint, badge
     * visibility and text, red dot, the icon for the current selection state, and title colour.
     */
    private void bindTab(View tab, final TabItem data) {
        ImageView icon = tab.findViewById(R.id.tab_icon);
        TextView text = tab.findViewById(R.id.tab_badge);
        ImageView dot = tab.findViewById(R.id.tab_red_dot);
        TextView subView = tab.findViewById(R.id.tab_title);

        applyTextBackground(text, data);
        Drawable badgeBg = text.getBackground();
        if (badgeBg != null) {
            // The tint is applied over the drawable just chosen by applyTextBackground, so that
            // call must come first.
            applyColorFilter(badgeBg, data.badgeBackgroundColor);

            Logger2.info("PageTabBar",
                    "setColorFilter %d", data.badgeBackgroundColor);
        }
        // Visibility follows the raw badge text, so a badge equal to the education string stays
        // visible while its displayed text is blanked below.
        text.setVisibility(data.badgeText.isEmpty() ? View.INVISIBLE : View.VISIBLE);
        String education = PddApp.get().getContext().getString(R.string.ddjb_webframe_education);
        String str = "";
        if(!data.badgeText.equals(education)) {
           str = data.badgeText;
        }
        text.setText(str);
        text.setTextColor(data.badgeTextColor);
        dot.setVisibility(data.showRedDot ? View.VISIBLE : View.INVISIBLE);

        // A zero resource id for the current state falls through to the matching URL; if that URL
        // is also empty, the previous image stays in place.
        if (data.selected) {
            if (data.iconResSelected != 0) {
                setIconResource(icon, data.iconResSelected);
            } else {
                loadIconUrl(icon, data.iconUrlSelected);
            }

        } else {
            if (data.iconResNormal != 0) {
                setIconResource(icon, data.iconResNormal);
            } else {
                loadIconUrl(icon, data.iconUrlNormal);
            }
        }

        if (!TextUtils.isEmpty(data.subtitle)) {
            subView.setVisibility(View.VISIBLE);
            subView.setText(data.subtitle);

            if (data.selected) {
                subView.setTextColor(selectedTextColor);
            } else {
                subView.setTextColor(normalTextColor);
            }
        } else {
            subView.setVisibility(View.GONE);
        }
    }

    private void loadIconUrl(ImageView view, String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        // For data URIs the greedy pattern strips everything up to the last base64 comma and
        // decodes the rest. Base64.decode throws on malformed input, and an undecodable payload
        // yields a null bitmap that clears the image. Other URLs load asynchronously through
        // Glide.
        if (url.startsWith("data:image")) {
            view.setImageBitmap(
                    decodeBase64Bitmap(url.replaceFirst("data:image.*base64,", "")));
        } else {
            Glide.with(getContext())
                    .load(url)
                    .into(view);
        }
    }

    private void setIconResource(ImageView view, int resId) {
        if (resId == 0) {
            return;
        }
        view.setImageResource(resId);
    }

    private Bitmap decodeBase64Bitmap(String base64) {
        byte[] data = Base64.decode(base64, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }
    /**
     * Picks the badge background from the badge text. The education string gets its own drawable,
     * empty and one-character texts share one drawable through case fall-through, two characters
     * get another, and longer texts keep the background the view already has.
     */
    void applyTextBackground(TextView badge,final TabItem data) {
        int size = data.badgeText.length();
        String origin = PddApp.get().getContext().getString(R.string.ddjb_webframe_education);
        if (data.badgeText.equals(origin)) {
            badge.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.ddjb_webframe_tab_badge_background_0_0));
            return;
        }
        switch (size) {
            case 0: {
            }
            case 1: {
                badge.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.ddjb_webframe_tab_badge_background_0));
                break;
            }
            case 2: {
                badge.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.ddjb_webframe_tab_badge_background_1));
                break;
            }
        }
    }

    /**
     * Tints with SRC_ATOP so the colour fills the drawable's pixels while keeping its alpha shape;
     * API 29 and later use the BlendMode filter, older releases the PorterDuff overload.
     */
    public static void applyColorFilter(Drawable drawable, int mix) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            BlendModeColorFilter colorFilter = new BlendModeColorFilter(mix, BlendMode.SRC_ATOP);
            drawable.setColorFilter(colorFilter);
        } else {
            drawable.setColorFilter(mix, PorterDuff.Mode.SRC_ATOP);
        }
    }
}
