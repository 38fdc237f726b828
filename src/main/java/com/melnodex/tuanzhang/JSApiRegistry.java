/*
 * Fills the two lookup tables that map a bridge API name to its native handler. registerJSApis
 * stores handler classes, and registerLegacyJSApis stores ready-made JSApiBase instances. Each
 * legacy instance is built with the same string as its key. Both methods only write into the maps
 * the caller passes in and keep no state of their own. The two maps have different value types, so
 * the methods do not touch each other's entries and can run in either order.
 */
package com.melnodex.tuanzhang;

import com.melnodex.tuanzhang.bridge.JSApiBase;
import com.melnodex.tuanzhang.bridge.JsApiHandler;
import com.melnodex.tuanzhang.jsapi.cachedToken.JSApiCachedToken;
import com.melnodex.tuanzhang.jsapi.chooseFile.JSApiChooseFile;
import com.melnodex.tuanzhang.jsapi.chooseImage.JSApiChooseImage;
import com.melnodex.tuanzhang.jsapi.cmt.JSApiCmt;
import com.melnodex.tuanzhang.jsapi.createToken.JSApiCreateToken;
import com.melnodex.tuanzhang.jsapi.face_detect.JSApiFaceDetect;
import com.melnodex.tuanzhang.jsapi.generateRiskToken.JSApiGenerateRiskToken;
import com.melnodex.tuanzhang.jsapi.getAppLaunchParameters.JSApiGetAppLaunchParameters;
import com.melnodex.tuanzhang.jsapi.getNavigationSearchBar.JSApiGetNavigationSearchBar;
import com.melnodex.tuanzhang.jsapi.getPushNotification.JSApiGetPushNotification;
import com.melnodex.tuanzhang.jsapi.getUserInfo.JSApiGetUserInfo;
import com.melnodex.tuanzhang.jsapi.httpapi.JSApiRequestHttpApi;
import com.melnodex.tuanzhang.jsapi.isInstalled.JSApiIsInstalled;
import com.melnodex.tuanzhang.jsapi.launchApplication.JSApiLaunchApplication;
import com.melnodex.tuanzhang.jsapi.launchHighlayerPage.JSApiHighLayerPageDismiss;
import com.melnodex.tuanzhang.jsapi.launchHighlayerPage.JSApiHighLayerPageLoaded;
import com.melnodex.tuanzhang.jsapi.launchHighlayerPage.JSApiLaunchHighLayerPage;
import com.melnodex.tuanzhang.jsapi.launchWXMiniProgram.JSApiLaunchWXMiniProgram;
import com.melnodex.tuanzhang.jsapi.loadingIndicator.JSApiLoadingIndicator;
import com.melnodex.tuanzhang.jsapi.log.JSApiLog;
import com.melnodex.tuanzhang.jsapi.logout.JSApiLogout;
import com.melnodex.tuanzhang.jsapi.navigateBack.JSApiNavigateBack;
import com.melnodex.tuanzhang.jsapi.navigateTo.JSApiNavigateTo;
import com.melnodex.tuanzhang.jsapi.navigateToRoot.JSApiNavigateToRoot;
import com.melnodex.tuanzhang.jsapi.newShareGoods.JSApiNewShareGoods;
import com.melnodex.tuanzhang.jsapi.notifyOnPageShow.JSApiNotifyOnPageShow;
import com.melnodex.tuanzhang.jsapi.observeClipboardText.JSApiObserveClipboardText;
import com.melnodex.tuanzhang.jsapi.pddid.JSApiPddid;
import com.melnodex.tuanzhang.jsapi.preloadAllTab.JSApiPreloadAllTab;
import com.melnodex.tuanzhang.jsapi.previewImage.JSApiPreviewImage;
import com.melnodex.tuanzhang.jsapi.previewImageVideoBrowser.JSApiPreviewImageVideoBrowser;
import com.melnodex.tuanzhang.jsapi.reload.JSApiReload;
import com.melnodex.tuanzhang.jsapi.removeSkeleton.JSApiRemoveSkeleton;
import com.melnodex.tuanzhang.jsapi.saveImageList.JSApiSaveImageList;
import com.melnodex.tuanzhang.jsapi.saveImagesToAlbum.JSApiSaveImagesToAlbum;
import com.melnodex.tuanzhang.jsapi.saveVideosToAlbum.JSApiSaveVideosToAlbum;
import com.melnodex.tuanzhang.jsapi.sdkShare.JSApiSdkShare;
import com.melnodex.tuanzhang.jsapi.setNaviOrToPageRbtn.JSApiSetNaviOrToPageRbtn;
import com.melnodex.tuanzhang.jsapi.setNaviRightButtons.JSApiSetNaviRightButtons;
import com.melnodex.tuanzhang.jsapi.setNavigationBar.JSApiSetNavigationBar;
import com.melnodex.tuanzhang.jsapi.setNavigationSearchBar.JSApiSetNavigationSearchBar;
import com.melnodex.tuanzhang.jsapi.setPullDownRefresh.JSApiSetPullDownRefresh;
import com.melnodex.tuanzhang.jsapi.setPushNotification.JSApiSetPushNotification;
import com.melnodex.tuanzhang.jsapi.setStatusBar.JSApiSetStatusBar;
import com.melnodex.tuanzhang.jsapi.setTabBadge.JSApiSetTabBadge;
import com.melnodex.tuanzhang.jsapi.setTabBar.JSApiSetTabBar;
import com.melnodex.tuanzhang.jsapi.shareImage.JSApiShareImage;
import com.melnodex.tuanzhang.jsapi.shareSource.JSApiShareSource;
import com.melnodex.tuanzhang.jsapi.showFavoriteGuide.JSApiFavoriteGuide;
import com.melnodex.tuanzhang.jsapi.showPraiseDialog.JSApiShowPraiseDialog;
import com.melnodex.tuanzhang.jsapi.storageGet.JSApiStorageGet;
import com.melnodex.tuanzhang.jsapi.storageSet.JSApiStorageSet;
import com.melnodex.tuanzhang.jsapi.syncServerTime.JSApiSyncServerTime;
import com.melnodex.tuanzhang.jsapi.systemInfo.JSApiSystemInfo;
import com.melnodex.tuanzhang.jsapi.systemShare.JSApiSystemShare;
import com.melnodex.tuanzhang.jsapi.takephoto.JSApiTakePhoto;
import com.melnodex.tuanzhang.jsapi.update.JSApiCheckNewVersion;
import com.melnodex.tuanzhang.jsapi.update.JSApiUpdateNewVersion;
import com.melnodex.tuanzhang.jsapi.videoRecording.JSApiVideoRecording;
import com.valdanor.logger.Logger2;

import java.util.Map;

/**
 * Holds only static methods, so callers use it without creating an instance.
 */
public class JSApiRegistry {

    /**
     * This table holds handler classes, not instances, so something outside this method creates
     * each handler from its class. Map.put replaces any handler already stored under the same name.
     */
    public static void registerJSApis(Map<String, Class<? extends JsApiHandler>> apiMap) {
        // Each key is the exact, case-sensitive string a handler is looked up by. Renaming a key
        // means lookups under the old string no longer find this handler.
        apiMap.put("getUserInfo", JSApiGetUserInfo.class);
        apiMap.put("getAppLaunchParameters", JSApiGetAppLaunchParameters.class);
        apiMap.put("saveImagesToAlbum", JSApiSaveImagesToAlbum.class);
        apiMap.put("saveVideosToAlbum", JSApiSaveVideosToAlbum.class);
        apiMap.put("setNaviRightButtons", JSApiSetNaviRightButtons.class);
        apiMap.put("chooseFile", JSApiChooseFile.class);
        apiMap.put("chooseImage", JSApiChooseImage.class);
        apiMap.put("takePhoto", JSApiTakePhoto.class);
        apiMap.put("videoRecording", JSApiVideoRecording.class);
        // Like every entry in this method, this stores the class object, so no handler is
        // constructed while registration runs.
        apiMap.put("requestHttpApi", JSApiRequestHttpApi.class);
        apiMap.put("checkNewVersion", JSApiCheckNewVersion.class);
        apiMap.put("updateNewVersion", JSApiUpdateNewVersion.class);
    }

    /**
     * Builds every legacy handler eagerly, at registration, with one instance per name. The map
     * then holds that single object for the name until a later put under the same key replaces it.
     */
    public static void registerLegacyJSApis(Map<String, JSApiBase> apis) {
        // The log tag names the manager that calls this registration, which helps when reading
        // startup logs.
        Logger2.info("Hybrid.JSApiManager", "registerJSApi");

        // Each constructor receives its own key string. When adding an entry, pass the same
        // literal to both put and the constructor so the handler's name and its lookup key stay
        // equal.
        apis.put("log", new JSApiLog("log"));
        apis.put("cmt", new JSApiCmt("cmt"));
        apis.put("systemInfo", new JSApiSystemInfo("systemInfo"));
        apis.put("navigateTo", new JSApiNavigateTo("navigateTo"));
        apis.put("navigateBack", new JSApiNavigateBack("navigateBack"));
        apis.put("navigateToRoot", new JSApiNavigateToRoot("navigateToRoot"));
        apis.put("cachedToken", new JSApiCachedToken("cachedToken"));

        // createToken and cachedToken are separate names with separate handler classes, so a
        // lookup of one never reaches the other.
        apis.put("createToken", new JSApiCreateToken("createToken"));
        apis.put("reload", new JSApiReload("reload"));
        apis.put("setNavigationBar", new JSApiSetNavigationBar("setNavigationBar"));
        apis.put("setStatusBar", new JSApiSetStatusBar("setStatusBar"));
        apis.put("setTabBar", new JSApiSetTabBar("setTabBar"));
        apis.put("loadingIndicator", new JSApiLoadingIndicator("loadingIndicator"));
        apis.put("systemShare", new JSApiSystemShare("systemShare"));
        apis.put("sdkShare", new JSApiSdkShare("sdkShare"));

        apis.put("logout", new JSApiLogout("logout"));

        apis.put("isInstalled", new JSApiIsInstalled("isInstalled"));
        apis.put("launchApplication", new JSApiLaunchApplication("launchApplication"));


        apis.put("previewImage", new JSApiPreviewImage("previewImage"));
        apis.put("storageSet", new JSApiStorageSet("storageSet"));
        apis.put("storageGet", new JSApiStorageGet("storageGet"));
        apis.put("setTabBadge", new JSApiSetTabBadge("setTabBadge"));
        apis.put("setPullDownRefresh", new JSApiSetPullDownRefresh("setPullDownRefresh"));
        apis.put("shareImage", new JSApiShareImage("shareImage"));

        apis.put("pddid", new JSApiPddid("pddid"));
        apis.put("removeSkeleton", new JSApiRemoveSkeleton("removeSkeleton"));


        apis.put("saveImageList", new JSApiSaveImageList("saveImageList"));
        apis.put("previewImageVideoBrowser", new JSApiPreviewImageVideoBrowser("previewImageVideoBrowser"));
        apis.put("setNaviOrToPageRbtn", new JSApiSetNaviOrToPageRbtn("setNaviOrToPageRbtn"));
        apis.put("newShareGoods", new JSApiNewShareGoods("newShareGoods"));
        apis.put("shareSource", new JSApiShareSource("shareSource"));
        apis.put("preloadAllTab", new JSApiPreloadAllTab("preloadAllTab"));
        apis.put("notifyOnPageShow", new JSApiNotifyOnPageShow("notifyOnPageShow"));
        apis.put("showPraiseDialog", new JSApiShowPraiseDialog("showPraiseDialog"));
        apis.put("launchWXMiniProgram", new JSApiLaunchWXMiniProgram("launchWXMiniProgram"));
        apis.put("getPushNotification", new JSApiGetPushNotification("getPushNotification"));
        apis.put("setPushNotification", new JSApiSetPushNotification("setPushNotification"));
        // The key here differs from the class name. Searching by class name for
        // "showCollectionTabGuide" would not find it, because it maps to JSApiFavoriteGuide.
        apis.put("showCollectionTabGuide", new JSApiFavoriteGuide("showCollectionTabGuide"));
        apis.put("observeClipboardText", new JSApiObserveClipboardText("observeClipboardText"));
        apis.put("setNavigationSearchBar", new JSApiSetNavigationSearchBar("setNavigationSearchBar"));
        apis.put("getNavigationSearchBar", new JSApiGetNavigationSearchBar("getNavigationSearchBar"));
        // The keys in this group spell "Highlayer" with a lowercase "l", while the class names use
        // "HighLayer". Lookups must use the key spelling exactly.
        apis.put("launchHighlayerPage", new JSApiLaunchHighLayerPage("launchHighlayerPage"));
        // This entry and the next share a package with launchHighlayerPage but are registered
        // under their own names, as distinct handlers.
        apis.put("highlayerPageLoaded", new JSApiHighLayerPageLoaded("highlayerPageLoaded"));
        apis.put("highlayerPageDismiss", new JSApiHighLayerPageDismiss("highlayerPageDismiss"));
        apis.put("syncServerTime", new JSApiSyncServerTime("syncServerTime"));

        apis.put("generateRiskToken", new JSApiGenerateRiskToken("generateRiskToken"));

        // The key "startFaceDetect" differs from the class name JSApiFaceDetect, so callers must
        // use the key form.
        apis.put("startFaceDetect", new JSApiFaceDetect("startFaceDetect"));
    }
}
