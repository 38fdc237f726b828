/*
 * Shows a progress dialog that downloads a list of media ids as one batch through
 * IrisDownloadService and reports the result. The builder-style setters configure the dialog
 * before show(), which starts the batch. The attached listener then sends per-item progress and
 * the batch result to the optional DownloadCallback and redraws the views on the activity's UI
 * thread. The state field is changed only by the three show*State methods. It decides which
 * impression events are reported and what each click does. Every click path ends in dismiss(),
 * which does nothing once the activity is no longer alive.
 */
package com.melnodex.tuanzhang.app_download;

import android.app.Activity;
import android.app.Dialog;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.melnodex.api.DownloadCallback;
import com.valdanor.basiccomponent.irisinterface.downloader.AbstractDownloadCaller;
import com.valdanor.basiccomponent.irisinterface.downloader.DownloadBatch;
import com.valdanor.basiccomponent.irisinterface.downloader.DownloadListener;
import com.valdanor.basiccomponent.irisinterface.downloader.DownloadResponse;
import com.valdanor.basiccomponent.irisinterface.downloader.IrisDownloadService;
import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.lifecycle2.ClickThrottle;
import com.valdanor.pinduoduo.lifecycle2.LifecycleUtils;
import com.valdanor.tracking.EventTracker;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own click listener for both the root view and the action button, so onClick tells
 * them apart by view id.
 */
public class DownloadDialog extends Dialog implements View.OnClickListener {

    private ImageView icon;
    private TextView titleText;
    private ProgressBar progressBar;
    private TextView progressText;
    private TextView actionButton;
    private View rootView;
    private Activity activity;
    /**
     * Batch caller created in startDownload; it stays null until show() starts a download and is
     * never set when the list is empty, which is why cancelTask checks it.
     */
    private AbstractDownloadCaller task;
    /**
     * Passed to the batch builder as its url, not as one of the media ids.
     */
    private String bizId;
    /**
     * Holds the dialog's own copy of the ids; setMediaList replaces the contents rather than the
     * reference, so later changes to the caller's list do not reach the download.
     */
    private List<String> mediaList = new ArrayList<>();
    private DownloadCallback callback;
    // 0 downloading, 1 all downloaded, 2 finished with failures
    private int state = 0;

    /**
     * Binds views and enters the downloading state at once, so the initial impression events are
     * reported on construction even if show() is never called.
     */
    public DownloadDialog(Activity activity) {
        super(activity);
        bindViews(activity);
    }

    private void bindViews(Activity activity) {
        this.activity = activity;
        // Views can only be found after setContentView; looking them up earlier would return null.
        setContentView(ResourceIds.LayoutIds.dialogLayout);
        rootView = findViewById(ResourceIds.ViewIds.rootView);
        icon = findViewById(ResourceIds.ViewIds.icon);
        titleText = findViewById(ResourceIds.ViewIds.titleText);
        progressBar = findViewById(ResourceIds.ViewIds.progressBar);
        progressText = findViewById(ResourceIds.ViewIds.progressText);
        actionButton = findViewById(ResourceIds.ViewIds.actionButton);

        // A tap on the root view reaches onClick, which cancels the task and dismisses in every
        // state, whatever allowCancel was set to.
        rootView.setOnClickListener(this);
        actionButton.setOnClickListener(this);

        showInitialState();

    }

    /**
     * Resets to state 0 with the progress views visible and reports the three impression events of
     * the downloading layout.
     */
    private void showInitialState() {
        state = 0;
        icon.setBackgroundResource(ResourceIds.DrawableIds.initialIcon);
        titleText.setText(ResourceIds.StringIds.initialTitle);
        actionButton.setText(ResourceIds.StringIds.initialAction);
        progressBar.setVisibility(View.VISIBLE);
        progressText.setVisibility(View.VISIBLE);
        EventTracker.create().withPageSn("24698").withOp("impr").withPageSection("3545293").withPageElSn("3545293").report();
        EventTracker.create().withPageSn("24698").withOp("impr").withPageSection("3545293").withPageElSn("3545295").report();
        EventTracker.create().withPageSn("24698").withOp("impr").withPageSection("3545293").withPageElSn("3545294").report();
    }

    /**
     * Entered only when the batch ends with no failed id; the progress views stay visible with the
     * last count, and the button becomes the share action.
     */
    private void showSharingState() {
        state = 1;
        icon.setBackgroundResource(ResourceIds.DrawableIds.sharingIcon);
        titleText.setText(ResourceIds.StringIds.sharingTitle);
        actionButton.setText(ResourceIds.StringIds.sharingAction);
        progressBar.setVisibility(View.VISIBLE);
        progressText.setVisibility(View.VISIBLE);
        EventTracker.create().withPageSn("24698").withOp("impr").withPageSection("3619385").put("share_channel","album").put("share_type","material").put("status","1").withPageElSn("3619385").report();
        EventTracker.create().withPageSn("24698").withOp("impr").withPageSection("3619385").put("share_channel","album").put("share_type","material").put("status","1").withPageElSn("3619391").report();
        EventTracker.create().withPageSn("24698").withOp("impr").withPageSection("3619385").put("share_channel","album").put("share_type","material").put("status","1").withPageElSn("3619442").report();
    }

    /**
     * Entered when at least one id failed. allFailure picks the failure title only when no id
     * succeeded: 0 successes and 3 failures gives the failure title, while 2 successes and 1
     * failure keep the normal done title.
     */
    private void showDoneState(boolean allFailure) {
        state = 2;
        icon.setBackgroundResource(ResourceIds.DrawableIds.doneIcon);
        titleText.setText(allFailure ? ResourceIds.StringIds.doneFailedTitle : ResourceIds.StringIds.doneTitle);
        actionButton.setText(ResourceIds.StringIds.doneAction);
        progressBar.setVisibility(View.GONE);
        progressText.setVisibility(View.GONE);
        EventTracker.create().withPageSn("24698").withOp("impr").withPageSection("3619385").put("share_channel","album").put("share_type","material").put("status","0").withPageElSn("3619385").report();
        EventTracker.create().withPageSn("24698").withOp("impr").withPageSection("3619385").put("share_channel","album").put("share_type","material").put("status","0").withPageElSn("3619391").report();
        EventTracker.create().withPageSn("24698").withOp("impr").withPageSection("3619385").put("share_channel","album").put("share_type","material").put("status","0").withPageElSn("3619442").report();
    }

    public DownloadDialog setBizId(String bizId) {
        this.bizId = bizId;
        return this;
    }

    /**
     * Precondition: the constructor has already set activity, since the unit string is read from
     * it; a null list throws on addAll.
     */
    public DownloadDialog setMediaList(List<String> mediaList) {
        this.mediaList.clear();
        this.mediaList.addAll(mediaList);
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        // Builds the starting label, e.g. 5 ids gives "0/5" plus the unit string, and colors only
        // the first two characters, the zero count and its slash.
        spannableStringBuilder.append("0/").append(String.valueOf(this.mediaList.size())).append(activity.getString(ResourceIds.StringIds.progressUnit))
                .setSpan(new ForegroundColorSpan(0xFFE02E24), 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        this.progressText.setText(spannableStringBuilder);
        return this;
    }

    public DownloadDialog allowCancel(boolean allowCancel) {
        setCancelable(allowCancel);
        return this;
    }

    public DownloadDialog setCallback(DownloadCallback callback) {
        this.callback = callback;
        return this;
    }


    @Override
    public void show() {
        super.show();
        // super.show() runs first, so with an empty list the dialog appears briefly, a toast
        // explains why, and it is dismissed before any batch is created.
        if (mediaList.isEmpty()) {
            Toast.makeText(getContext(), ResourceIds.StringIds.emptyMediaMessage, Toast.LENGTH_SHORT).show();
            dismiss();
            return;
        }
        startDownload(mediaList, bizId);
    }

    /**
     * Builds one batch whose url is the biz id and whose ids are the media list, with the
     * "DownloadDialog" save directory and no Wi-Fi restriction, then keeps the caller in task so
     * clicks can cancel it.
     */
    private void startDownload(List<String> mediaArray, String url) {
        DownloadBatch batch = new DownloadBatch.BatchBuilder().setUrl(url)
                .addIds(mediaArray)
                .setSaveDir("DownloadDialog")
                .setWifiOnly(false)
                .build();
        task =
                IrisDownloadService.getInstance()
                        .newBatchCaller(batch);
        // View updates are posted with runOnUiThread because views must be touched on the UI
        // thread; both handlers return early once the activity is no longer alive.
        task.attachListener(new DownloadListener() {
                            @Override
                            public void onBatchStatusChanged(String url, List<String> successIdList, List<String> failureIdList) {
                                if (!LifecycleUtils.isContextAlive(activity)) {
                                    return;
                                }

                                // onCompleted runs on the UI thread before the dialog switches
                                // state: an empty failure list leads to the sharing state,
                                // anything else to the done state.
                                activity.runOnUiThread(() -> {
                                    if (callback != null) {
                                        callback.onCompleted(url, successIdList, failureIdList);
                                    }
                                    if (failureIdList.isEmpty()) {
                                        showSharingState();
                                    } else {
                                        showDoneState(successIdList.isEmpty());
                                    }
                                });
                            }

                            @Override
                            public void onStatusChanged(String id, DownloadResponse downloadResponse, int completed, int total) {
                                // A null response drops the update entirely, so neither the
                                // callback nor the progress views see it.
                                if (!LifecycleUtils.isContextAlive(activity) || downloadResponse == null) {
                                    return;
                                }

                                // Unlike onCompleted, onProgress is called directly on the
                                // listener's thread, not through runOnUiThread.
                                if (callback != null) {
                                    callback.onProgress(id, downloadResponse.getUrl(),downloadResponse.getFileSavePath(), completed, total);
                                }

                                activity.runOnUiThread(() -> {
                                    // Float math avoids integer division, which would give 0 until
                                    // the batch completes; e.g. 3 of 8 gives 37.5, truncated to a
                                    // rate of 37.
                                    final int rate = (int) (completed * 1.0F / total * 100);
                                    Logger2.info("DownloadDialog", "[progress]" + rate + "; id" + id);
                                    progressBar.setProgress(rate);
                                    SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
                                    // The colored span covers the count and its slash, so its
                                    // length grows with the digits: "12/" spans three characters
                                    // where the starting label spans two.
                                    String prefix = completed + "/";
                                    spannableStringBuilder.append(prefix).append(String.valueOf(total)).append(activity.getString(ResourceIds.StringIds.progressUnit));
                                    spannableStringBuilder.setSpan(new ForegroundColorSpan(0xFFE02E24), 0, prefix.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    progressText.setText(spannableStringBuilder);
                                });
                            }
                        });
    }


    @Override
    public void onClick(View v) {
        // Rapid repeat taps are dropped before any tracking, cancelling or dismissing happens.
        if (ClickThrottle.isThrottled()) {
            return;
        }

        // The root view cancels the task in every state; only the reported click event depends on
        // state.
        if (v.getId() == ResourceIds.ViewIds.rootView) {
            cancelTask();
            if(state == 0){
                EventTracker.create().withPageSn("24698").withOp("click").withPageSection("3545293").withPageElSn("3545295").report();
            } else if(state == 1){
                EventTracker.create().withPageSn("24698").withOp("click").withPageSection("3619385").put("share_channel","album").put("share_type","material").put("status","1").withPageElSn("3619391").report();
            } else {
                EventTracker.create().withPageSn("24698").withOp("click").withPageSection("3619385").put("share_channel","album").put("share_type","material").put("status","0").withPageElSn("3619391").report();
            }
        } else if (v.getId() == ResourceIds.ViewIds.actionButton) {
            // In the sharing state the batch has already ended with no failures, so the button
            // forwards to onShareClick instead of cancelling; in the other two states it cancels.
            if(state == 0){
                EventTracker.create().withPageSn("24698").withOp("click").withPageSection("3545293").withPageElSn("3545294").report();
                cancelTask();
            } else if(state == 1){
                EventTracker.create().withPageSn("24698").withOp("click").withPageSection("3619385").put("share_channel","album").put("share_type","material").put("status","1").withPageElSn("3619442").report();
                if(callback != null){
                    callback.onShareClick();
                }
            } else {
                EventTracker.create().withPageSn("24698").withOp("click").withPageSection("3619385").put("share_channel","album").put("share_type","material").put("status","0").withPageElSn("3619442").report();
                cancelTask();
            }
        }
        // Every click that passes the throttle closes the dialog, including after a share click.
        dismiss();
    }

    @Override
    public void dismiss() {
        // When LifecycleUtils reports the activity as not alive, dismissing does nothing.
        if (!LifecycleUtils.isContextAlive(activity)) {
            return;
        }
        super.dismiss();
    }

    /**
     * Does nothing while task is null, that is, before startDownload has run.
     */
    private void cancelTask() {
        if (task != null) {
            task.cancel();
        }
    }
}
