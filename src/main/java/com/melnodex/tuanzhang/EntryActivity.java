/*
 * Turns incoming VIEW intents into an in-app web page, then closes itself. onCreate parses the
 * intent and always calls finish afterwards. Two URI schemes carry a target URL: one in a query
 * parameter, the other in an intent extra. resolveSchemeUrl passes that URL through isInWhiteList,
 * which requires http(s) and a listed host. If the check passes and the user is logged in, it
 * opens the URL on the "web" route and reports a tracking event; otherwise, if this is the task
 * root, it starts MainActivity.
 */
package com.melnodex.tuanzhang;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.melnodex.tuanzhang.app.PddApp;
import com.melnodex.tuanzhang.base.BaseActivity;
import com.melnodex.tuanzhang.base.router.RouteRequest2;
import com.melnodex.tuanzhang.base.router.Router2;
import com.valdanor.config.ConfigManager;
import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.basekit.util.JsonFormatUtils;
import com.valdanor.tracking.EventTracker;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EntryActivity extends BaseActivity {
	/**
	 * Hosts are matched exactly, so a subdomain such as a.pinduoduo.com only passes if the remote
	 * list names it.
	 */
	private final static String[] whiteListHosts = {
			"mms-promotion-mobile.merchant-frontend.a.test.pdd.net",
			"jinbao.pinduoduo.com",
			"pinduoduo.com",
			"mobile.yangkeduo.com",
			"m.pinduoduo.net",
			"m.hutaojie.com"
	};
	protected String getLogTag() {
		return "EntryActivity";
	}

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Portrait is requested on every API level except 26.
		if (android.os.Build.VERSION.SDK_INT != android.os.Build.VERSION_CODES.O)  {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		// Parse failures are logged and swallowed so finish() below still runs.
		try {
			parseIntent(getIntent());
		} catch (Throwable e) {
			Logger2.error(getLogTag(), e);
		}
		finish();
	}

	private void parseIntent(Intent intent) {
		String action = intent.getAction();
		Logger2.info(getLogTag(), "parseIntent action " + action);
		if (Intent.ACTION_VIEW.equals(action)) {
			Uri uri = intent.getData();

			if (uri != null) {
				String scheme = uri.getScheme();
				String host = uri.getHost();

				Logger2.errorFormat(getLogTag(), "scheme %s host %s referrer %s ", scheme, host, reflectGetReferrer());

				// pddjinbao must also have host jinbaoweb.com and reads the target from the "url"
				// query parameter; ddtzopen accepts any host and reads the "openUrl" extra. Any
				// other scheme is ignored.
				if ("pddjinbao".equals(scheme) && "jinbaoweb.com".equals(host)) {
					resolveSchemeUrl(uri, uri.getQueryParameter("url"));
				} else if ("ddtzopen".equals(scheme)) {
					resolveSchemeUrl(uri, intent.getStringExtra("openUrl"));
				}
			} else {
				Logger2.info(getLogTag(), "parseIntent uri is  null");
			}
		}
		intent.hasExtra(getPackageName());
	}

	private void resolveSchemeUrl(Uri uri, String url) {
		// Null when the query parameter or extra was absent.
		if (url == null) {
			Logger2.info(getLogTag(), "resolveSchemeUrl == null");
			return;
		}

		if (!isInWhiteList(url)) {
			Logger2.warnFormat(getLogTag(), "url %s not in white list", url);
			return;
		}
		Logger2.info(getLogTag(), "resolveSchemeUrl: " + url);
		if (PddApp.getInstance().isLoggedIn()) {
			Router2.startPage(this, new RouteRequest2("web", null, url));

			// The event records both the incoming intent URI and the target URL.
			Map<String, String> dimens = new HashMap<>();
			dimens.put("url", uri.toString());
			dimens.put("openUrl", url);
			EventTracker tracker = EventTracker.create().withOp("track entry url");
			for (Map.Entry<String, String> dimen : dimens.entrySet()) {
				tracker.put(dimen.getKey(), dimen.getValue());
			}
			tracker.report();
		} else {
			Logger2.info(getLogTag(), "resolveSchemeUrl not login");
			// When not logged in and not the task root, nothing is started, so finishing returns
			// to whatever activity is below.
			if (isTaskRoot()) {
				Logger2.info(getLogTag(), "resolveSchemeUrl isTaskRoot true");
				Intent intent = new Intent(this, MainActivity.class);
				startActivity(intent);
			} else {
				Logger2.info(getLogTag(), "resolveSchemeUrl isTaskRoot false");
			}
		}
	}

	private boolean isInWhiteList(String url) {
		Uri uri = Uri.parse(url);
		String scheme = uri.getScheme();
		if (!("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
				|| uri.getUserInfo() != null || url.contains("\\")) {
			return false;
		}
		String host = uri.getHost();
		for(String whiteHost: whiteListHosts) {
			if (whiteHost.equals(host)) {
				return true;
			}
		}
		// Additional allowed hosts come from remote configuration as a JSON array
		String whiteListJson = ConfigManager.getInstance().getConfiguration("entry.domain_white_list", null);
		// With no remote config, only the fixed array applies.
		if (TextUtils.isEmpty(whiteListJson)) {
			return false;
		}
		List<String> configuredHosts = JsonFormatUtils.fromJsonList(whiteListJson, String.class);
		if (configuredHosts.contains(host)) {
			return true;
		}
		return false;
	}
}
