/*
 * Entry point to the share module. getShareService asks the router for the module registered as
 * "ShareService", and callers then use the abstract share methods on it. DialogBuilder gathers
 * shared text and an image path list into a Bundle and attaches it to the dialog that
 * getShareService().getShareDialog returns.
 */
package com.melnodex.tuanzhang.share_api;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.valdanor.router.Router;

import java.util.ArrayList;
import java.util.List;

public abstract class IShareService implements IIShareService {

  public static final String DIALOG_SHARED_TEXT = "SHARED_TEXT";
  public static final String DIALOG_IMG_LIST = "IMG_LIST";
  public static final String NAME = "ShareService";

  public static IShareService getShareService() {
    // Each call repeats the router lookup; the cast throws ClassCastException if the module found
    // is not an IShareService.
    return (IShareService) Router.build(NAME).getModuleService(IIShareService.class);
  }

  public static DialogBuilder newDialogBuilder() {
    return new DialogBuilder();
  }

  /**
   * fade in animation
   */
  public abstract int getFadeInAnim();

  /**
   * fade out animation
   */
  public abstract int getFadeOutAnim();

  /**
   * 分享面板
   */
  public abstract DialogFragment getShareDialog(
      Fragment fragment);

  /**
   * 获取分享Fragment
   */
  public abstract Fragment getShareFragment();

  public abstract void shareMiniProgram(ShareBean shareBean);

  public abstract void shareUrlCoroutine(ShareBean shareBean, int type);

  /**
   * Overload that also takes a callback typed to the SDK's BaseResp response.
   */
  public abstract void shareUrlCoroutine(ShareBean shareBean, int type,
      ShareResultCallback<BaseResp> callback);


  /**
   * @param list 要系统分享的列表
   */
  public abstract void systemShare(Fragment fragment,
      List<String> list);

  public abstract void shareImageCoroutine(ShareBean shareBean, int type);

  /**
   * Overload that also takes a callback for the SDK's BaseResp response.
   */
  public abstract void shareImageCoroutine(ShareBean shareBean, int type,
      ShareResultCallback<BaseResp> callback);

  public abstract void shareImageWithShareBean(List<String> filePathList, Context context, int type);

  public abstract void shareText(ShareBean shareBean, int type,
      ShareResultCallback<BaseResp> callback);

  public static class DialogBuilder {

    /**
     * A single Bundle per builder; buildDialog passes this same instance to every dialog it
     * builds, so builders should not be reused for different content.
     */
    private Bundle args = new Bundle();

    public DialogBuilder withSharedText(String text) {
      args.putString(DIALOG_SHARED_TEXT, text);
      return this;
    }

    public DialogBuilder withImageList(ArrayList<String> list) {
      args.putStringArrayList(DIALOG_IMG_LIST, list);
      return this;
    }

    /**
     * Calls getShareService, so it needs the router to have the share module registered.
     */
    public DialogFragment buildDialog(Fragment fragment) {
      DialogFragment dialogFragment = getShareService().getShareDialog(fragment);
      // setArguments replaces any arguments the service put on the dialog, so only the builder's
      // text and image list reach it.
      dialogFragment.setArguments(args);
      return dialogFragment;
    }
  }
}
