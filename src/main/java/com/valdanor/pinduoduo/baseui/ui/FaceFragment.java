/*
 * Hosts the face anti-spoofing screen. The FaceAntiSpoofingDetectPresenter created in
 * onViewCreated drives this screen through FaceUiCallback: prompts, background colours, screen
 * brightness, the holo progress ring, a text countdown and dialogs. The presenter's preview view
 * is placed into container, and the lifecycle callbacks are forwarded to the presenter and the
 * countdown timer. onStart, onStop, onResume and onPause use faceManager and progressController,
 * which exist only after onViewCreated. activity is set only in onAttach, and both the presenter
 * and setScreenBrightness use it.
 */
package com.valdanor.pinduoduo.baseui.ui;

import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.baseui.FaceAntiSpoofingSdk;
import com.valdanor.pinduoduo.baseui.R;
import com.valdanor.pinduoduo.baseui.callback.FaceCallbacks;
import com.valdanor.pinduoduo.face_anti_spoofing_manager.FaceAntiSpoofingDetectPresenter;
import com.valdanor.pinduoduo.face_anti_spoofing_manager.FaceUiCallback;
import com.valdanor.pinduoduo.face_anti_spoofing_manager.config.Config;
import com.valdanor.pinduoduo.face_anti_spoofing_manager.support.Listener;
import com.valdanor.pinduoduo.face_anti_spoofing_manager.ui.DialogInfo;
import com.valdanor.pinduoduo.face_anti_spoofing_manager.ui.HoloView;
import com.valdanor.pinduoduo.face_anti_spoofing_manager.ui.TextCountDownTimer;
import com.valdanor.pinduoduo.faceantispoofing.core.TaskScheduler;

public class FaceFragment extends Fragment implements View.OnClickListener, FaceUiCallback, TextCountDownTimer.OnFinishListener {
    private static final int STATE_PROMPT_RES = R.string.face_state_prompt;
    private static final int STATE_COMPLETE_RES = R.string.face_state_complete;
    /**
     * Captured at construction and appended to each log line so that fragment instances can be
     * told apart.
     */
    private int instanceId = hashCode();
    private Context context;
    private Activity activity;
    private TextView statusText;
    private ConstraintLayout rootLayout;
    private TextView primaryText;
    private RelativeLayout promptLayout;
    private HoloView holoView;
    private TextView promptText;
    private ImageView promptIcon;
    private TextCountDownTimer progressController;
    private LinearLayout controlLayout;
    private TextView cancelButton;
    private FaceAntiSpoofingDetectPresenter faceManager;
    private AnimatorSet colorAnimator;
    private FrameLayout container;
    private TextView subtitleText;
    /**
     * Read from the SDK singleton in onCreate and nulled in onDestroy. While it is null,
     * setControlVisibility does nothing.
     */
    private Config config;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Logger2.info("FaceAntiSpoofing.FaceFragment", "[onAttach] " + instanceId);
        this.context = context;
        // If the context is not an Activity, activity stays null.
        if (context instanceof Activity) {
            this.activity = (Activity) context;
        }
    }

    public static FaceFragment newInstance(Bundle args) {
        FaceFragment fragment = new FaceFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger2.info("FaceAntiSpoofing.FaceFragment", "[onCreate] " + instanceId);
        config = FaceAntiSpoofingSdk.getInstance().getFaceConfig();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        Logger2.info("FaceAntiSpoofing.FaceFragment", "[onCreateView] " + instanceId);
        View view = inflater.inflate(R.layout.fragment_face, parent, false);
        primaryText = (TextView) view.findViewById(R.id.primary_text);
        promptLayout = (RelativeLayout) view.findViewById(R.id.prompt_layout);
        promptIcon = (ImageView) view.findViewById(R.id.prompt_icon);
        promptText = (TextView) view.findViewById(R.id.prompt_text);
        statusText = (TextView) view.findViewById(R.id.status_text);
        rootLayout = (ConstraintLayout) view.findViewById(R.id.root_layout);
        holoView = (HoloView) view.findViewById(R.id.holo_view);
        cancelButton = (TextView) view.findViewById(R.id.cancel_button);
        controlLayout = (LinearLayout) view.findViewById(R.id.control_layout);
        subtitleText = view.findViewById(R.id.subtitle_text);
        container = view.findViewById(R.id.container);

        if (cancelButton != null) {
            cancelButton.setOnClickListener(this);
        }
        if (subtitleText != null) {
            subtitleText.getPaint().setFakeBoldText(true);
        }
        if (primaryText != null) {
            primaryText.getPaint().setFakeBoldText(true);
        }

        // Sets full brightness as soon as the view is created. setBgColor and setBgColorWithAnim
        // later change it to the presenter's value.
        setScreenBrightness(1.0f);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Logger2.info("FaceAntiSpoofing.FaceFragment", "[onViewCreated] " + instanceId);
        // The presenter gets this fragment as its UI callback, and its preview view is moved into
        // container.
        faceManager = new FaceAntiSpoofingDetectPresenter(activity, FaceAntiSpoofingSdk.getInstance().getFaceConfig(), this, null);
        attachView(faceManager.getPreviewView());
        // The timer writes into statusText and calls onFinish on this fragment when it runs out.
        progressController = new TextCountDownTimer(statusText, this);
        if (config != null && config.isEnableVideo()) {
            setControlVisibility(View.VISIBLE);
        }
        cancelButton.setOnClickListener(this);
        subtitleText.getPaint().setFakeBoldText(true);
        primaryText.getPaint().setFakeBoldText(true);
    }

    @Override
    public void requestCameraPermission(Listener listener) {
        // The camera permission request is handed to FaceCallbacks.dispatchLaunch together with
        // the presenter's listener.
        FaceCallbacks.dispatchLaunch(this, listener);
    }

    @Override
    public void onPermissionGranted() {
        primaryText.setVisibility(View.VISIBLE);
        showPromptWithAnim(STATE_PROMPT_RES);
    }

    @Override
    public void onRealNameObtained(String realName) {
        subtitleText.setText(getString(R.string.face_real_name_format, realName));
    }

    @Override
    public void showPrompt(int wordRes) {
        // The text is set from a task posted to TaskScheduler, not within this call.
        TaskScheduler.post("FaceAntiSpoofing.FaceFragment#setStatePrompt", () -> showPrimaryText(wordRes));
    }

    private void showPrimaryText(int wordRes) {
        String s = getString(wordRes);
        primaryText.setText(s);
    }

    /**
     * Shows the video controls (only if video is enabled), hides the prompt and stops its icon
     * animation, then starts the timer, which leads to onFinish.
     */
    @Override
    public void startCountDown(boolean mode) {
        setControlVisibility(View.VISIBLE);
        hideAll();
        progressController.startTiming();
    }

    @Override
    public void onFinish() {
        // When the countdown ends, the controls are hidden first and then the presenter is told to
        // start detection.
        setControlVisibility(View.GONE);
        faceManager.startAlmighty();
    }

    /**
     * Every change to controlLayout's visibility goes through this gate, so the controls never
     * appear without a config that enables video.
     */
    private void setControlVisibility(int visibility) {
        if (config == null || !config.isEnableVideo()) {
            return;
        }
        controlLayout.setVisibility(visibility);
    }

    @Override
    public void onFasComplete() {
        // 活体检测完成
        Logger2.info("FaceAntiSpoofing.FaceFragment", "[faceAntiSpoofingComplete] " + instanceId);
        // On completion the prompt shows the completion string and the primary text is cleared.
        showPromptWithAnim(STATE_COMPLETE_RES);
        primaryText.setText("");
    }

    @Override
    public void onDigestInfoObtained() {
        showPromptWithAnim(STATE_PROMPT_RES);
    }

    /**
     * Makes the prompt layout, text and icon visible, then loads a fresh prompt_icon_anim with a
     * linear interpolator on each call. Only hideAll clears the animation.
     */
    private void showPromptWithAnim(int wordRes) {
        promptLayout.setVisibility(View.VISIBLE);
        promptText.setVisibility(View.VISIBLE);
        promptIcon.setVisibility(View.VISIBLE);
        String s = getString(wordRes);
        promptText.setText(s);
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.prompt_icon_anim);
        animation.setInterpolator(new LinearInterpolator());
        promptIcon.startAnimation(animation);

    }

    /**
     * Unlike hideAll, this keeps promptLayout visible and leaves the icon animation attached.
     */
    private void hidePrompt() {
        promptText.setVisibility(View.GONE);
        promptIcon.setVisibility(View.GONE);
    }

    private void hideAll() {
        promptLayout.setVisibility(View.GONE);
        promptText.setVisibility(View.GONE);
        promptIcon.setVisibility(View.GONE);
        // 取消动画
        promptIcon.clearAnimation();
    }

    @Override
    public void setBgColor(String targetColor, float screenBrightness) {
        Logger2.info("FaceAntiSpoofing.FaceFragment", "[onSetViewColor] set color: " + targetColor);
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse.
        int color = Color.parseColor(targetColor);
        // Cancelling a running fade stops it from overwriting the colour set immediately below.
        if (colorAnimator != null) {
            colorAnimator.cancel();
        }
        holoView.setHoloBackgroundColor(color);
        rootLayout.setBackgroundColor(color);
        updateTextColor(color);
        setScreenBrightness(screenBrightness);
    }

    @Override
    public void setBgColorWithAnim(String oldColor, String targetColor, float screenBrightness) {
        Logger2.info("FaceAntiSpoofing.FaceFragment", "[onSetViewColorWithAnim] set color: " + targetColor);
        if (colorAnimator != null) {
            colorAnimator.cancel();
        }
        colorAnimator = new AnimatorSet();
        int oldColorParse = Color.parseColor(oldColor);
        int targetColorParse = Color.parseColor(targetColor);

        // ObjectAnimator calls setHoloBackgroundColor on the view by property name. ArgbEvaluator
        // blends each channel, so the in-between values are real colours and not raw integer
        // steps.
        ValueAnimator animationA = ObjectAnimator.ofInt(holoView, "holoBackgroundColor",
                oldColorParse, targetColorParse);
        animationA.setDuration(300);
        animationA.setEvaluator(new ArgbEvaluator());


        // Calls the root layout's setBackgroundColor over the same 300 ms, so both backgrounds
        // fade together.
        ValueAnimator animationB = ObjectAnimator.ofInt(rootLayout, "backgroundColor",
                oldColorParse, targetColorParse);
        animationB.setDuration(300);
        animationB.setEvaluator(new ArgbEvaluator());

        colorAnimator.playTogether(animationA, animationB);
        colorAnimator.start();

        // The text colour switches at 150 ms, halfway through the 300 ms fade.
        TaskScheduler.postDelayed("FaceAntiSpoofing.FaceFragment#setBgColorWithAnim", () -> applyTextColorDelayed(targetColorParse), 150L);

        setScreenBrightness(screenBrightness);
    }

    private void applyTextColorDelayed(int colorParse) {
        updateTextColor(colorParse);
    }

    /**
     * WindowManager.LayoutParams.screenBrightness runs from 0 to 1, where 1.0f is full brightness
     * and a negative value falls back to the user's setting.
     */
    private void setScreenBrightness(float screenBrightness) {
        Window window = activity.getWindow();
        if (window != null) {
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.screenBrightness = screenBrightness;
            window.setAttributes(layoutParams);
        }
    }

    private void updateTextColor(int colorParse) {
        // Only exact opaque white gets the white-background colours. For example, "#FFFFFF" parses
        // to Color.WHITE, while "#FEFEFE" takes the flashing branch.
        if (colorParse == Color.WHITE) {
            Logger2.info("FaceAntiSpoofing.FaceFragment", "[setFlashingTextColor] is white background!");
            primaryText.setTextColor(ContextCompat.getColor(context, R.color.primary_text_on_white));
            cancelButton.setTextColor(ContextCompat.getColorStateList(context, R.color.cancel_text_on_white));
        } else {
            Logger2.info("FaceAntiSpoofing.FaceFragment", "[setFlashingTextColor] is flashing background!");
            primaryText.setTextColor(ContextCompat.getColor(context, R.color.primary_text_on_flash));
            cancelButton.setTextColor(ContextCompat.getColorStateList(context, R.color.cancel_text_on_flash));
        }
    }


    @Override
    public void startProgress(int progress) {
        // The value passed to the holo view is the progress times 300, so a progress of 3 passes
        // 900.
        holoView.startAnimation(progress * 300);
    }

    @Override
    public void stopProgress() {
        holoView.stopAnimation();
    }

    @Override
    public void showDialog(DialogInfo dialogInfo) {
        Logger2.info("FaceAntiSpoofing.FaceFragment", "[showDialog] " + dialogInfo + " " + instanceId);
        // Hides the prompt and cancels the countdown before the dialog appears.
        hidePrompt();
        progressController.cancelTiming();
        FaceDialogHelper.show(context, dialogInfo);
    }

    @Override
    public void onClick(View view) {
        // Only the cancel button is wired to this listener. It acts the same as a back press.
        if (view.getId() == R.id.cancel_button) {
            onBackPressed();
        }
    }

    /**
     * Always returns true, and it forwards the back press to the presenter after hiding the
     * prompt.
     */
    public boolean onBackPressed() {
        Logger2.info("FaceAntiSpoofing.FaceFragment", "on back pressed in fragment! " + instanceId);
        hidePrompt();
        faceManager.onUserBack();
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
        Logger2.info("FaceAntiSpoofing.FaceFragment", "[onStart] " + instanceId);
        // Reactivates the countdown and lets the presenter restart detection if it is idle.
        progressController.activate();
        faceManager.restartIfIdle();
    }

    @Override
    public void onStop() {
        super.onStop();
        Logger2.info("FaceAntiSpoofing.FaceFragment", "[onStop] " + instanceId);
        // Deactivates the countdown before forwarding the stop to the presenter.
        progressController.deactivate();
        faceManager.onStop2();
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger2.info("FaceAntiSpoofing.FaceFragment", "[onResume] " + instanceId);
        faceManager.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger2.info("FaceAntiSpoofing.FaceFragment", "[onPause] " + instanceId);
        faceManager.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger2.info("FaceAntiSpoofing.FaceFragment", "[onDestroy] " + instanceId);
        // Removes the preview view from container before the presenter is destroyed. Clearing
        // config afterwards makes setControlVisibility a no-op.
        clearContainer();
        faceManager.onDestroy();
        config = null;
    }


    /**
     * A view can have only one parent, and addView throws IllegalStateException otherwise, so the
     * preview is detached from any earlier parent first. A null view is ignored.
     */
    private void attachView(View contentView) {
        // 添加contentView到布局中
        if (contentView != null) {
            if (contentView.getParent() != null) {
                ((ViewGroup) contentView.getParent()).removeView(contentView);
            }
            container.addView(contentView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }
    }

    private void clearContainer() {
        container.removeAllViews();
    }
}
