/*
 * Holds the router's static lookup tables, which map route names, interceptor names and service
 * names to fully qualified class names; initRouter fills them once, when the class is first
 * initialized. Two private maps link types and urls in both directions and are written only
 * through putTypeAndUrl. The public getters read those maps, and getSiblingsRouteType passes the
 * lookup on to the TypeNodeMap behind routeTable.
 */
package com.valdanor.router;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public final class AptHub {

   /**
    * url => value
    */
   static final Map<String, String> routeTable = new TypeNodeMap(512);

   /**
    * service name => implementation class
    */
   static final Map<String, String> serviceTable = new HashMap<>(32);

   /**
    * interceptorName => fullPath
    */
   static final Map<String, String> interceptorTable = new HashMap<>(16);

   /**
    * cache
    */
   static final Map<String, RouteInterceptor> interceptorInstances = new HashMap<>();

   /**
    * target => interceptors
    */
   static final Map<String, List<String>> targetInterceptorsTable
         = new LinkedHashMap<>(256);

   /**
    * Paired with sUrlTypeTable as a two-way index. The first value stored for a key is kept, so
    * the two maps can disagree after conflicting inserts.
    */
   private static final Map<String, String> sTypeUrlTable = new HashMap<>(512);
   private static final Map<String, String> sUrlTypeTable = new HashMap<>(512);

   static {
      // Runs after the static field initializers above because it comes later in the source, so
      // every map already exists when initRouter writes to it.
      initRouter();
   }

   /**
    * The cast always succeeds because routeTable is created as a TypeNodeMap, even though its
    * declared type is Map.
    */
   public static List<String> getSiblingsRouteType(String url) {
      return ((TypeNodeMap) routeTable).getTypeNode(url);
   }

   /**
    * Creates the LinkedList for a target on its first interceptor and then appends. A repeated
    * interceptor is stored again, and targets keep their first-insertion order in the
    * LinkedHashMap.
    */
   private static void addTargetInterceptor(String target, String interceptor) {
      List<String> interceptors = targetInterceptorsTable.get(target);
      if (interceptors == null) {
         interceptors = new LinkedList<>();
         targetInterceptorsTable.put(target, interceptors);
      }
      interceptors.add(interceptor);
   }
   
   /**
    * Each direction is checked on its own: a null or empty type skips only the type-to-url entry.
    * For example, ("a", "/x") followed by ("a", "/y") leaves "a" mapped to "/x", while "/y" still
    * maps back to "a".
    */
   private static void putTypeAndUrl(String type, String url) {
      if (!TextUtils.isEmpty(type)
            && (sTypeUrlTable.get(type) == null)) {
         sTypeUrlTable.put(type, url);
      }
      if (!TextUtils.isEmpty(url)
            && (sUrlTypeTable.get(url) == null)) {
         sUrlTypeTable.put(url, type);
      }
   }

   public static String getRouterUrl(String type) {
      return sTypeUrlTable.get(type);
   }

   public static String getRouterType(String url) {
      return sUrlTypeTable.get(url);
   }

   /**
    * This can be true while getRouterUrl returns null, because a non-empty type with a null url is
    * stored with a null value.
    */
   public static boolean containsType(String type) {
      return sTypeUrlTable.containsKey(type);
   }

   private static void initRouter() {
      // Keys are route names and values are class names. Activity and fragment entries share this
      // one table.
      routeTable.put("MainActivity", "com.melnodex.tuanzhang.MainActivity");
      routeTable.put("MaskPageActivity", "com.melnodex.tuanzhang.MaskPageActivity");
      routeTable.put("PageActivity", "com.melnodex.tuanzhang.PageActivity");
      routeTable.put("WeChatLoginActivity", "com.melnodex.tuanzhang.app_login.activity.WeChatLoginActivity");
      routeTable.put("media_browser", "com.melnodex.tuanzhang.app_photo.browser.MediaBrowserFragment");
      routeTable.put("search_bar", "com.melnodex.tuanzhang.jsapi.setNavigationSearchBar.SearchBarFragment");
      routeTable.put("share", "com.melnodex.tuanzhang.share.fragment.ShareFragmentV4");
      routeTable.put("test", "com.melnodex.tuanzhang.webframe.TestInfoFragment");
      routeTable.put("test_user", "com.melnodex.tuanzhang.webframe.UserInfoFragment");
      routeTable.put("web", "com.melnodex.tuanzhang.webframe.WebPageFragment");

      // Interceptor names map to class names here. No interceptor objects are created, so
      // interceptorInstances stays empty at this point.
      interceptorTable.put("cps_sign_interceptor", "com.melnodex.tuanzhang.base.router.interceptor.CpsSignInterceptor");
      interceptorTable.put("order_route", "com.melnodex.tuanzhang.base.router.interceptor.OrderRouteInterceptor");
      interceptorTable.put("pdd_url_interceptor", "com.melnodex.tuanzhang.base.router.interceptor.PDDUrlRewriteInterceptor");

      // HashMap keeps one entry per key, so a repeated service name would replace the earlier
      // implementation.
      serviceTable.put("KvService", "com.melnodex.tuanzhang.app.KvServiceImpl");
      serviceTable.put("LoginService", "com.melnodex.tuanzhang.app_login.LoginServiceImpl");
      serviceTable.put("IWeChatLogin", "com.melnodex.tuanzhang.app_login.WeChatLoginImpl");
      serviceTable.put("SecureService", "com.melnodex.tuanzhang.app.SecureServiceImpl");
      serviceTable.put("MonitorService", "com.melnodex.tuanzhang.app.MonitorServiceImpl");
      serviceTable.put("UserProtocolService", "com.melnodex.tuanzhang.app.UserProtocolServiceImpl");
      serviceTable.put("DownloadService", "com.melnodex.tuanzhang.app_download.DownloadServiceImpl");
      serviceTable.put("ErrorCodeHandler", "com.melnodex.tuanzhang.base.http.TzErrorCodeHandler");
      serviceTable.put("IPushService", "com.valdanor.melnodex.push.PushServiceImpl");
      serviceTable.put("ConnectivityService", "com.valdanor.melnodex.network.ConnectivityServiceImpl");
      serviceTable.put("UploadService", "com.valdanor.melnodex.upload.UploadServiceImpl");
      serviceTable.put("RemoteConfigService", "com.valdanor.melnodex.remote_config.RemoteConfigProxy");
      serviceTable.put("LogService", "com.valdanor.melnodex.logger.LogServiceImpl");
      serviceTable.put("ShareService", "com.melnodex.tuanzhang.share.ShareService");
      serviceTable.put("MediaBrowserService", "com.melnodex.tuanzhang.app_photo.MediaBrowserService");
   }
}
