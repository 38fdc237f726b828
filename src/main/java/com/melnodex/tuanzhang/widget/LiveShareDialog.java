/*
 * Shows a bottom-sheet share menu for a live room and handles its buttons. The host calls
 * bindSection before showing the sheet, and onActivityCreated then fills in the titles and
 * listeners. The mini-program button passes the prepared ShareBean to the share service, and the
 * copy button puts the room link on the clipboard. Each tap is reported, and the mini-program path
 * can also log an error report behind an A/B flag.
 */
package com.melnodex.tuanzhang.widget;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.melnodex.tuanzhang.base.fragment.BaseFragment;
import com.melnodex.tuanzhang.base_widget.ToastUtil;
import com.melnodex.tuanzhang.entity.title.LiveSection;
import com.melnodex.tuanzhang.share_api.IShareService;
import com.melnodex.tuanzhang.share_api.ShareBean;
import com.melnodex.tuanzhang.util.ClipboardHelper;
import com.melnodex.tuanzhang.util.ReportUtils;
import com.melnodex.tuanzhang.webframe.WebFrameResources;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.gson.Gson;
import com.valdanor.core.ab.AbTestManager;
import com.valdanor.pinduoduo.appcontext.AppContext;
import com.valdanor.pinduoduo.lifecycle2.ClickThrottle;
import com.valdanor.report.ErrorReporter;

/**
 * Bottom-sheet dialog offering a mini-program share and a copy-link share for a live room. Its
 * data comes from bindSection, which also keeps the section in the arguments; a sheet the fragment
 * manager recreates binds it from there, without the thumbnail.
 */
public class LiveShareDialog extends BottomSheetDialogFragment implements View.OnClickListener {
    private View rootView;
    private ImageView closeButton;
    private TextView titleView;
    private TextView subTitleView;
    private LinearLayout miniProgramButton;
    private LinearLayout copyUrlButton;
    private ShareBean shareParams;
    private LiveSection.WechatShare wechatShare;
    private LiveSection.CopyUrlShare copyUrlShare;
    private String liveRoomTitle;
    private String liveRoomSubTitle;

    /**
     * Used as Glide's lifecycle owner for the thumbnail; it stays null when the no-argument
     * constructor is used.
     */
    private BaseFragment fragment;

    public LiveShareDialog() {
    }

    public LiveShareDialog(BaseFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * If either share block is missing, nothing is stored and the arguments are left unset, so
     * both buttons later show the share-failed toast.
     */
    public void bindSection(LiveSection section) {
        if (section.getWechatShare() != null
                && section.getCopyUrlShare() != null) {
            this.wechatShare = section.getWechatShare();
            this.copyUrlShare = section.getCopyUrlShare();
            this.liveRoomTitle = section.getLiveRoomTitle();
            this.liveRoomSubTitle = section.getLiveRoomSubTitle();
            ShareBean shareBean = new ShareBean();
            shareBean.setTitle(wechatShare.getTitle());
            shareBean.setDesc(wechatShare.getDescription());
            shareBean.setWebPageUrl(wechatShare.getWebpageUrl());
            shareBean.setMiniProPath(wechatShare.getPath());
            shareBean.setMiniProUserName(wechatShare.getUserName());
            shareBean.setCopyLink(copyUrlShare.getLiveRoomUrl());
            Bitmap bitmap = null;
            // Any exception while loading the thumbnail leaves it null, as for a recreated sheet,
            // which has no fragment; the share bean is still stored.
            try {
                // get() blocks the calling thread until the thumbnail is loaded or fails.
                bitmap = Glide.with(fragment)
                        .asBitmap()
                        .load(wechatShare.getThumbDataUrl())
                        .submit()
                        .get();
            } catch (Exception e) {
                e.printStackTrace();
            }
            shareBean.setThumb(bitmap);
            this.shareParams = shareBean;
            Bundle arguments = new Bundle();
            // The section is stored as Gson JSON under "section", which onActivityCreated reads
            // back when shareParams is still null.
            arguments.putString("section", new Gson().toJson(section));
            setArguments(arguments);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Without a context the default dialog is used; otherwise a bottom-sheet dialog with the
        // frame's own style is created.
        if (getContext() == null) {
            return super.onCreateDialog(savedInstanceState);
        }
        return new com.google.android.material.bottomsheet.BottomSheetDialog(getContext(), WebFrameResources.StyleRes.bottomSheetDialog);
    }

    @androidx.annotation.Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @androidx.annotation.Nullable ViewGroup container, @androidx.annotation.Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(WebFrameResources.LayoutRes.liveShareDialog, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(@androidx.annotation.Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A null shareParams means bindSection has not run on this instance, as with a sheet
        // recreated through the no-argument constructor, so the section is rebuilt from the
        // arguments.
        if (shareParams == null && getArguments() != null) {
            bindSection(new Gson().fromJson(getArguments().getString("section"), LiveSection.class));
        }
        // The views must be found before their listeners are set, since setClickListeners uses the
        // fields bindViews fills.
        bindViews();
        setClickListeners();
    }

    @Override
    public void onClick(View v) {
        // Throttled taps are ignored entirely, including the close button.
        if (ClickThrottle.isThrottled()) {
            return;
        }
        if (v.getId() == WebFrameResources.IdRes.close) {
            dismiss();
        } else if (v.getId() == WebFrameResources.IdRes.miniProgramShare) {
            if (wechatShare != null) {
                // The tap is reported before validation, so a failed share is still counted.
                ReportUtils.report(wechatShare.getReportInfo());
            }
            // The mini-program share needs a user name; without one, the sheet stays open, shows a
            // toast and may log an error.
            if (shareParams == null
                    || TextUtils.isEmpty(shareParams.getMiniProUserName())) {
                ToastUtil.show(getString(WebFrameResources.StringRes.shareFailed));
                reportShareError();
                return;
            }
            IShareService.getShareService().shareMiniProgram(shareParams);
            dismiss();
        } else if (v.getId() == WebFrameResources.IdRes.copyUrlShare) {
            // Copying needs both the copy-url block and the share bean; the report is sent only
            // after this check passes.
            if (copyUrlShare == null || shareParams == null) {
                ToastUtil.show(getString(WebFrameResources.StringRes.shareFailed));
                return;
            }
            ReportUtils.report(copyUrlShare.getReportInfo());
            copyLiveUrl();
            dismiss();
        }
    }

    private void bindViews() {
        closeButton = rootView.findViewById(WebFrameResources.IdRes.close);
        titleView = rootView.findViewById(WebFrameResources.IdRes.title);
        subTitleView = rootView.findViewById(WebFrameResources.IdRes.subTitle);
        miniProgramButton = rootView.findViewById(WebFrameResources.IdRes.miniProgramShare);
        copyUrlButton = rootView.findViewById(WebFrameResources.IdRes.copyUrlShare);

        // An empty title or subtitle leaves the layout's own text in place.
        if (!TextUtils.isEmpty(liveRoomTitle)) {
            titleView.setText(liveRoomTitle);
        }
        if (!TextUtils.isEmpty(liveRoomSubTitle)) {
            subTitleView.setText(liveRoomSubTitle);
        }

    }

    private void setClickListeners() {
        closeButton.setOnClickListener(this);
        miniProgramButton.setOnClickListener(this);
        copyUrlButton.setOnClickListener(this);
    }


    private void copyLiveUrl() {
        // The application context is used, so the copy and toast do not depend on the dialog still
        // being attached.
        ClipboardHelper.copyToClipboard(AppContext.getApplication(), shareParams.getCopyLink());
        ToastUtil.show(AppContext.getApplication().getString(WebFrameResources.StringRes.linkCopied));
    }

    private void reportShareError() {
        // The error report is sent only when this A/B flag is enabled; it defaults to false.
        if (AbTestManager.getInstance().isFlowControl("ab_track_share_mini_error_10600", false)) {
            ErrorReporter.report(6, "share_mini_error", null);
        }
    }
}
