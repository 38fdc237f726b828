/*
 * Applies a JavaScript request to the web page's status bar: it either hides the bar or shows it
 * with a solid color or a two-color gradient. Colors arrive as strings and go through
 * colorString2Int, which accepts #RGB, #RRGGBB or #RRGGBBAA and turns them into Android color
 * ints. isLight then chooses the foreground style from the resulting color. Visibility is set on
 * the calling thread, background and foreground changes are posted to the main looper, and the
 * reply is sent without waiting for them. When both a solid color and a gradient are given, the
 * solid color wins.
 */
package com.melnodex.tuanzhang.jsapi.setStatusBar;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.melnodex.tuanzhang.bridge.JSApiBase;
import com.melnodex.tuanzhang.bridge.JSApiContext;
import com.melnodex.tuanzhang.request.JSApiSetStatusBarRequest;
import com.melnodex.tuanzhang.response.JSApiSetStatusBarResponse;
import com.google.gson.Gson;
import com.valdanor.pinduoduo.basekit.util.JsonFormatUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JSApiSetStatusBar extends JSApiBase {
    /**
     * The anchored alternatives allow exactly 3, 6 or 8 hex digits after the hash; any other
     * string matches none of them.
     */
    private static final String PATTERN = "^#[0-9a-fA-F]{3}$|^#[0-9a-fA-F]{6}$|^#[0-9a-fA-F]{8}$";
    private static final String COLOR_PREFIX = "#";
    private static final String TAG = "JSApiSetStatusBar";

    /**
     * Maps the request's direction names to gradient orientations; an unknown name makes get
     * return null.
     */
    private static Map<String, GradientDrawable.Orientation> direction = new HashMap<>();

    static{
        direction.put("top_bottom", GradientDrawable.Orientation.TOP_BOTTOM);
        direction.put("right_left", GradientDrawable.Orientation.RIGHT_LEFT);
        direction.put("bottom_top", GradientDrawable.Orientation.BOTTOM_TOP);
        direction.put("left_right", GradientDrawable.Orientation.LEFT_RIGHT);
    }

    public JSApiSetStatusBar(String jsApi) {
        super(jsApi);
    }

    @Override
    public void invoke(JSApiContext context, long callbackId, String jsonParam) {
        JSApiSetStatusBarRequest jsApiSetStatusBarRequest = JsonFormatUtils
                .fromJson(jsonParam, JSApiSetStatusBarRequest.class);
        JSApiSetStatusBarResponse jsApiSetStatusBarResponse = new JSApiSetStatusBarResponse();
        if (jsApiSetStatusBarRequest == null || context.getFragment() == null) {
            mSuccess = false;
            evaluateJS(context, callbackId, new Gson().toJson(jsApiSetStatusBarResponse));
            return;
        }
        boolean hidden = false;
        // Because the value is compared with Boolean.TRUE, only true hides the bar; null or false
        // keeps it shown.
        if (jsApiSetStatusBarRequest.getHidden() == Boolean.TRUE) {
            hidden = true;
        }
        context.getFragment().setStatusBarVisibility(!hidden);
        if (hidden) {
            evaluateJS(context, callbackId, new Gson().toJson(jsApiSetStatusBarResponse));
        } else {
            String color = jsApiSetStatusBarRequest.getColor();
            // An empty or absent color selects the gradient branch, which needs a start color, an
            // end color and a direction all to be present.
            if (TextUtils.isEmpty(color)) {
                JSApiSetStatusBarRequest.JSApiSetStatusBarRequestGradientColor gradientColor = jsApiSetStatusBarRequest.getGradientColor();
                if (gradientColor != null &&
                        gradientColor.getEndColor() != null &&
                        gradientColor.getStartColor() != null &&
                        gradientColor.getDirection() != null) {
                    String startColor = gradientColor.getStartColor();
                    String endColor = gradientColor.getEndColor();
                    int start = colorString2Int(startColor);
                    int end = colorString2Int(endColor);
                    int[] colors = new int[]{
                            start,
                            end
                    };
                    if (gradientColor.getDirection() == null) {
                        Log.i(TAG, "orientation error");
                        mSuccess = false;
                    } else {
                        GradientDrawable.Orientation orientation = direction.get(gradientColor.getDirection());
                        // For an unknown direction name, no drawable is built, but the reply below
                        // is still sent and mSuccess is left unchanged.
                        if (orientation != null) {
                            GradientDrawable gradientDrawable = new GradientDrawable(orientation, colors);
                            new Handler(Looper.getMainLooper()).post(
                                    () -> {
                                        context.getFragment().setStatusBarBackground(gradientDrawable);
                                        // The foreground style is judged from the integer mean of
                                        // the two packed color values, not from either color on
                                        // its own.
                                        int avgColor = (start + end) / 2;
                                        context.getFragment().setStatusBarForegroundColor(!isLight(avgColor));
                                    });
                        }
                    }
                    evaluateJS(context, callbackId, new Gson().toJson(jsApiSetStatusBarResponse));
                } else {
                    Log.i(TAG, "gradient params error");
                    mSuccess = false;
                    evaluateJS(context, callbackId, new Gson().toJson(jsApiSetStatusBarResponse));
                    return;
                }
            } else {
                int colorInt = colorString2Int(color);
                new Handler(Looper.getMainLooper()).post(
                        () -> {
                            context.getFragment().setStatusBarBackgroundColor(colorInt);
                            context.getFragment().setStatusBarForegroundColor(!isLight(colorInt));
                        });
                evaluateJS(context, callbackId, new Gson().toJson(jsApiSetStatusBarResponse));
            }
        }

    }

    /**
     * Reorders an 8-digit #RRGGBBAA string into #AARRGGBB, the order Color.parseColor reads; for
     * example, #11223380 becomes #80112233. It needs a 9-character string, which colorString2Int
     * checks before calling it.
     */
    private String changeAlphaColor(String color) {
        String alpha = color.substring(7, 9);
        String rgb = color.substring(1, 7);
        return (COLOR_PREFIX + alpha) + rgb;
    }

    /**
     * Computes the weighted brightness of the RGB channels, scaled to the range 0 to 1, and
     * ignores alpha. For example, white gives 255*1000/255000 = 1.0 and counts as light, black
     * gives 0, and pure red gives 255*299/255000 ≈ 0.30, so it counts as dark.
     */
    private boolean isLight(int color) {
        return (Color.red(color) * 299 + Color.green(color) * 587 +
                Color.blue(color) * 114) / 255000f >= 0.5f;
    }


    /**
     * Returns 0, a fully transparent color, for any string the pattern does not match; the pattern
     * is compiled again on every call.
     */
    private int colorString2Int(String colorString) {
        int result = 0;
        Matcher matcher = Pattern.compile(PATTERN).matcher(colorString);
        if (matcher.find()) {
            // Length 9 means #RRGGBBAA and length 4 means #RGB; the only other match is #RRGGBB,
            // which parseColor reads directly.
            if (colorString.length() == 9) {
                String changed = changeAlphaColor(colorString);
                result = Color.parseColor(changed);
            } else if (colorString.length() == 4) {
                // Each short digit is doubled, so #abc becomes #aabbcc.
                String r = colorString.substring(1, 2) + colorString.substring(1, 2);
                String g = colorString.substring(2, 3) + colorString.substring(2, 3);
                String b = colorString.substring(3, 4) + colorString.substring(3, 4);
                result = Color.parseColor(COLOR_PREFIX + r + g + b);
            } else {
                result = Color.parseColor(colorString);
            }
        }
        return result;
    }
}
