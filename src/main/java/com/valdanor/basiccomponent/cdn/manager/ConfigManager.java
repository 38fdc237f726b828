/*
 * Loads the CDN recovery strategy and the error-code strategy from remote configuration, with a
 * built-in JSON string as the fallback for each. Both are parsed with JsonFormatUtils and reloaded
 * when their configuration key changes. After a recovery-strategy reload, the registered
 * ConfigListeners are called and then the detect cache and the domain-to-firm cache are cleared,
 * so later lookups rebuild from the new strategy. The IP set and both caches are static. The firm
 * cache is built lazily under the instance lock, and detect lookups fill a ConcurrentHashMap the
 * first time each domain is looked up.
 */
package com.valdanor.basiccomponent.cdn.manager;

import android.text.TextUtils;
import android.util.Log;

import com.valdanor.basiccomponent.cdn.config.CdnConfigHolder;
import com.valdanor.basiccomponent.cdn.model.CdnDetectUrl;
import com.valdanor.basiccomponent.cdn.model.CdnFirm;
import com.valdanor.basiccomponent.cdn.model.CdnTotalStrategy;
import com.valdanor.basiccomponent.cdn.model.ExceptionCodeStrategy;
import com.valdanor.basiccomponent.cdn.model.IpDowngradeAddress;
import com.valdanor.config.ConfigChangeListener;
import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.basekit.util.JsonFormatUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * Holds the CDN recovery strategy and the error code strategy read from the remote configuration.
 */
public class ConfigManager {

	private static ConfigManager instance;

	/**
	 * Each recovery reload replaces this whole object. Readers copy it into a local first, so one
	 * call works on a single strategy even if a reload swaps the field during the call.
	 */
	private CdnTotalStrategy totalStrategy;

	/**
	 * Each error-code reload replaces this object. This reload does not notify any listener.
	 */
	private ExceptionCodeStrategy exceptionCodeStrategy;

	/**
	 * Holds the union of every ip_list in the ip strategies. collectIpSet only adds, so addresses
	 * from earlier loads remain.
	 */
	private static final HashSet<String> ipSet = new HashSet<String>();
	/**
	 * Maps a redirect domain to its matched detect entry. Only matches are stored, so a domain
	 * with no match is scanned again on each call.
	 */
	private static final Map<String, CdnDetectUrl> detectUrlCache = new ConcurrentHashMap<String, CdnDetectUrl>();
	/**
	 * Maps each CDN domain to the domain of its firm. getDomainFirmMap fills it and
	 * notifyListeners empties it.
	 */
	private static final Map<String, String> domainFirmCache = new ConcurrentHashMap<String, String>();
	/**
	 * Vector synchronizes each add and get, and notifyListeners reads it by index.
	 */
	private final List<ConfigListener> listeners = new Vector<ConfigListener>();

	public static ConfigManager getInstance() {
		if (instance == null) {
			instance = ConfigHolder.INSTANCE;
		}
		return instance;
	}

	/**
	 * The first loads run synchronously here, so both strategy fields already hold their parsed
	 * results when getInstance returns.
	 */
	private ConfigManager() {
		registerConfigListeners();
	}

	/**
	 * Loads both configurations and reloads them whenever the remote values change.
	 **/
	private void registerConfigListeners() {
		// Loads once before registering, so the instance has a strategy even if no change ever
		// arrives.
		loadRecoveryStrategy("init");
		com.valdanor.config.ConfigManager.getInstance().registerListener(CdnConfigHolder.getRecoveryStrategyKey(),
				new ConfigChangeListener() {
					@Override
					public void onConfigChanged(String key, String oldValue, String newValue) {
						// The callback receives the key, and only the recovery key triggers a
						// reload and notification.
						if (CdnConfigHolder.getRecoveryStrategyKey().equals(key)) {
							loadRecoveryStrategy("config changed");
							// Listeners are called after the new strategy is assigned, so
							// getTotalStrategy inside onConfigUpdated returns the reloaded object.
							notifyListeners();
						}
					}
				});

		loadErrorCodesConfig("init");
		com.valdanor.config.ConfigManager.getInstance().registerListener(CdnConfigHolder.getErrorCodesKey(), new ConfigChangeListener() {
			@Override
			public void onConfigChanged(String key, String oldValue, String newValue) {
				if (CdnConfigHolder.getErrorCodesKey().equals(key)) {
					// An error-code change only swaps the strategy. No listener runs and no cache
					// is cleared.
					loadErrorCodesConfig("config changed");
				}
			}
		});
	}

	private void loadRecoveryStrategy(String opportunity) {
		String key = CdnConfigHolder.getRecoveryStrategyKey();
		// built-in strategy used when no remote value is set
		String params = com.valdanor.config.ConfigManager.getInstance().getConfiguration(key,
				"{\"route_strategy\":[{\"input\":\"t00img.shopfront.example\",\"output\":\"img.imgcdn.example\",\"scheme\":2,\"rule\":1,\"abKey\":\"ab_cdn_route_t00img_contain_5420\"},{\"input\":\"t16img.shopfront.example\",\"output\":\"commimg.imgcdn.example\",\"scheme\":2,\"rule\":1,\"abKey\":\"ab_cdn_route_t16img_contain_5420\"},{\"input\":\"imsproduction.objectstore.example\",\"output\":\"imsproductionimg.imgcdn.example\",\"scheme\":2,\"rule\":1,\"abKey\":\"ab_cdn_route_imsproduction_contain_5420\"},{\"input\":\"omsproduction.objectstore.example\",\"output\":\"omsproductionimg.imgcdn.example\",\"scheme\":2,\"rule\":1,\"abKey\":\"ab_cdn_route_omsproduction_contain_5420\"}],\"free_flow_strategy\":[{\"input\":\"img.imgcdn.example\",\"output\":\"img-cnc.imgcdn.example\"},{\"input\":\"avatar2.imgcdn.example\",\"output\":\"avatar2-cnc.imgcdn.example\"},{\"input\":\"avatar.imgcdn.example\",\"output\":\"avatar-cnc.imgcdn.example\"},{\"input\":\"commimg.imgcdn.example\",\"output\":\"commimg-cnc.imgcdn.example\"},{\"input\":\"funimg.imgcdn.example\",\"output\":\"funimg-cnc.imgcdn.example\"},{\"input\":\"review.imgcdn.example\",\"output\":\"review-cnc.imgcdn.example\"},{\"input\":\"promotion.imgcdn.example\",\"output\":\"promotion-cnc.imgcdn.example\"},{\"input\":\"static.imgcdn.example\",\"output\":\"static-cnc.imgcdn.example\"},{\"input\":\"ccdn.imgcdn.example\",\"output\":\"ccdn-cnc.imgcdn.example\"},{\"input\":\"cfg.imgcdn.example\",\"output\":\"cfg-cnc.imgcdn.example\"},{\"input\":\"commfile.imgcdn.example\",\"output\":\"commfile-cnc.imgcdn.example\"},{\"input\":\"dl.imgcdn.example\",\"output\":\"dl-cnc.imgcdn.example\"}],\"preheat_strategy\":[{\"domain\":\"review.imgcdn.example\",\"preheat_domains\":{\"review-1.imgcdn.example\":50,\"review-2.imgcdn.example\":50}},{\"domain\":\"avatar2.imgcdn.example\",\"preheat_domains\":{\"avatar2-1.imgcdn.example\":45,\"avatar2-2.imgcdn.example\":45,\"avatar2-3.imgcdn.example\":10}},{\"domain\":\"img.imgcdn.example\",\"preheat_domains\":{\"img-1.imgcdn.example\":30,\"img-2.imgcdn.example\":30,\"img-3.imgcdn.example\":20,\"img-4.imgcdn.example\":20}},{\"domain\":\"funimg.imgcdn.example\",\"preheat_domains\":{\"funimg-1.imgcdn.example\":50,\"funimg-2.imgcdn.example\":50}},{\"domain\":\"commimg.imgcdn.example\",\"preheat_domains\":{\"commimg-1.imgcdn.example\":50,\"commimg-2.imgcdn.example\":50}},{\"domain\":\"promotion.imgcdn.example\",\"preheat_domains\":{\"promotion-1.imgcdn.example\":50,\"promotion-2.imgcdn.example\":30,\"promotion-3.imgcdn.example\":20}},{\"domain\":\"images.marketplace.example\",\"preheat_domains\":{\"images-1.marketplace.example\":60,\"images-2.marketplace.example\":40}},{\"domain\":\"dl.imgcdn.example\",\"preheat_domains\":{\"dl-1.imgcdn.example\":50,\"dl-2.imgcdn.example\":50}},{\"domain\":\"cfg.imgcdn.example\",\"preheat_domains\":{\"cfg-1.imgcdn.example\":50,\"cfg-2.imgcdn.example\":50}},{\"domain\":\"ccdn.imgcdn.example\",\"preheat_domains\":{\"ccdn-1.imgcdn.example\":50,\"ccdn-2.imgcdn.example\":50}},{\"domain\":\"static.imgcdn.example\",\"preheat_domains\":{\"static-1.imgcdn.example\":55,\"static-2.imgcdn.example\":45}}],\"backup_domain_strategy\":[{\"domain\":\"review.imgcdn.example\",\"backup_domains\":{\"review-1.imgcdn.example\":50,\"review-2.imgcdn.example\":50}},{\"domain\":\"avatar2.imgcdn.example\",\"backup_domains\":{\"avatar2-1.imgcdn.example\":45,\"avatar2-2.imgcdn.example\":45,\"avatar2-3.imgcdn.example\":10}},{\"domain\":\"img.imgcdn.example\",\"backup_domains\":{\"img-1.imgcdn.example\":30,\"img-2.imgcdn.example\":30,\"img-3.imgcdn.example\":20,\"img-4.imgcdn.example\":20}},{\"domain\":\"funimg.imgcdn.example\",\"backup_domains\":{\"funimg-1.imgcdn.example\":50,\"funimg-2.imgcdn.example\":50}},{\"domain\":\"commimg.imgcdn.example\",\"backup_domains\":{\"commimg-1.imgcdn.example\":50,\"commimg-2.imgcdn.example\":50}},{\"domain\":\"promotion.imgcdn.example\",\"backup_domains\":{\"promotion-1.imgcdn.example\":50,\"promotion-2.imgcdn.example\":30,\"promotion-3.imgcdn.example\":20}},{\"domain\":\"images.marketplace.example\",\"backup_domains\":{\"images-1.marketplace.example\":60,\"images-2.marketplace.example\":40}},{\"domain\":\"dl.imgcdn.example\",\"backup_domains\":{\"dl-1.imgcdn.example\":50,\"dl-2.imgcdn.example\":50}},{\"domain\":\"cfg.imgcdn.example\",\"backup_domains\":{\"cfg-1.imgcdn.example\":50,\"cfg-2.imgcdn.example\":50}},{\"domain\":\"ccdn.imgcdn.example\",\"backup_domains\":{\"ccdn-1.imgcdn.example\":50,\"ccdn-2.imgcdn.example\":50}},{\"domain\":\"static.imgcdn.example\",\"backup_domains\":{\"static-1.imgcdn.example\":55,\"static-2.imgcdn.example\":45}},{\"domain\":\"t00img.shopfront.example\",\"backup_domains\":{\"t00img-b.shopfront.example\":100}},{\"domain\":\"avatar.imgcdn.example\",\"backup_domains\":{\"avatar-b.imgcdn.example\":100}}],\"ip_strategy\":[{\"domain\":\"^(?!(dl.*|cfg.*|ccdn.*|video4.*|video-snapshot01.*|live-snapshot01.*|live-record01.*|live-record04.*)\\\\.).*\\\\.imgcdn\\\\.example\",\"match_type\":1,\"ip_list\":[\"203.0.113.10\",\"203.0.113.11\"]},{\"domain\":\"^t\\\\d+img.shopfront.example$\",\"match_type\":1,\"ip_list\":[\"203.0.113.10\",\"203.0.113.11\"]},{\"domain\":\"omsproductionimg.shopfront.example\",\"match_type\":0,\"ip_list\":[\"203.0.113.10\",\"203.0.113.11\"]},{\"domain\":\"marketplaceimg.shopfront.example\",\"match_type\":0,\"ip_list\":[\"203.0.113.10\",\"203.0.113.11\"]},{\"domain\":\"avatar.shopfront.example\",\"match_type\":0,\"ip_list\":[\"203.0.113.10\",\"203.0.113.11\"]},{\"domain\":\"imsproductionimg.shopfront.example\",\"match_type\":0,\"ip_list\":[\"203.0.113.10\",\"203.0.113.11\"]},{\"domain\":\"^images.*\\\\.marketplace\\\\.example$\",\"match_type\":1,\"ip_list\":[\"203.0.113.10\",\"203.0.113.11\"]},{\"domain\":\"img.usercontent.example\",\"match_type\":0,\"ip_list\":[\"203.0.113.10\",\"203.0.113.11\"]},{\"domain\":\"chat-img.usercontent.example\",\"match_type\":0,\"ip_list\":[\"203.0.113.10\",\"203.0.113.11\"]}],\"domain_detect_info\":[{\"domain\":\"^.*\\\\.imgcdn\\\\.example\",\"match_type\":1,\"detect_scheme\":1,\"detect_path\":\"/notdel.jpg\"},{\"domain\":\"^t\\\\d+img.shopfront.example$\",\"match_type\":1,\"detect_scheme\":1,\"detect_path\":\"/notdel.jpg\"},{\"domain\":\"avatar-b.imgcdn.example\",\"match_type\":0,\"detect_scheme\":1,\"detect_path\":\"/notdel.jpg\"},{\"domain\":\"t00img-b.shopfront.example\",\"match_type\":0,\"detect_scheme\":1,\"detect_path\":\"/notdel.jpg\"},{\"domain\":\"^images.*\\\\.marketplace\\\\.example$\",\"match_type\":1,\"detect_scheme\":1,\"detect_path\":\"/notdel.jpg\"},{\"domain\":\"^.*\\\\.usercontent\\\\.example$\",\"match_type\":1,\"detect_scheme\":1,\"detect_path\":\"/notdel.jpg\"}],\"retry_info\":{\"retry_threshold\":3,\"specific_retry_info\":[{\"domain_list\":[\"avatar2.imgcdn.example\",\"avatar.imgcdn.example\",\"avatar.shopfront.example\"],\"retry_threshold\":2,\"platform\":1}]},\"domain_ban_threshold\":5,\"domain_detect_threshold\":50}");
		// The log records whether this was the initial load or a change, plus the full text that
		// was parsed.
		Logger2.info("Cdn.ConfigManager", "parseRecoveryStrategy opportunity:" + opportunity + ", configKey:" + key +
						", remoteConfig:" + params);

		// Assigns the field first, because applyTotalStrategy and collectIpSet both read
		// totalStrategy rather than taking a parameter.
		totalStrategy = JsonFormatUtils.fromJson(params, CdnTotalStrategy.class);
		applyTotalStrategy();
		collectIpSet();
	}

	private void loadErrorCodesConfig(String opportunity) {
		String key = CdnConfigHolder.getErrorCodesKey();
		// built-in error code lists used when no remote value is set
		String params = com.valdanor.config.ConfigManager.getInstance().getConfiguration(key,
				"{\"downgrade_code_list\":[412,444,502,503,504,513,711,-1001,-100101,-100102,-100103,-100105,-1003,-100301,-100302,-100303,-100304,-100501,-100502,-1006,-100606,-1008,-100901,-100902,-100903,-70001,-70002,-70101,-70102,-70103,-70104,-70105,-70106,-70107,-70108,-70109,-70110,-70111,-70112,-70113,-70150,-70151,-75001,-75002,-75003,-75004],\"use_http_code_list\":[-100104,-1002,-100201,-100202,-100203,-100204,-100205,-100206,-100207,-100208,-100209,-100210,-100211,-100212,-100213,-100214,-100215,-100216,-100217,-100218,-100219,-100220,-100221,-100222,-100223,-100224,-100421,-100702,-70201,-70202,-70203,-70204,-70205,-70206],\"just_retry_code_list\":[-100402,-100403,-100404,-100405,-100407,-100408,-100419,-100503,-100513,-100515,-1007,-100701,-100904,-100905,-70004,-70005,-70006,-70007,-70008,-70009,-70105,-70114,-70301,-70302,-70303,-70304,-70401,-70402,-70403,-70501,-70502,-70503,-70504],\"remove_query_code_list\":[400,404],\"ignore_code_list\":[403,451,-100401,-100406,-1005,-70003,-70109],\"no_report_cmt_code_list\":[-100401,-100402,-100406,-1005],\"apn_wap_code_list\":[-100409,-100410,-100411,-100412],\"evict_closed_connections_code_list\":[-100701],\"apn_wap_failed_count\":5}");
		Logger2.info("Cdn.ConfigManager", "parseErrorCodesConfig opportunity:" + opportunity + ", configKey:" + key +
						", remoteConfig:" + params);

		// Callers read the result through getExceptionCodeStrategy. It may hold the remote value
		// or the built-in lists.
		exceptionCodeStrategy = JsonFormatUtils.fromJson(params, ExceptionCodeStrategy.class);
	}

	public CdnTotalStrategy getTotalStrategy() {
		return totalStrategy;
	}

	private void applyTotalStrategy() {
		// The local copy keeps the null check and both transform calls on the same object, even if
		// a reload swaps the field.
		CdnTotalStrategy tmp = totalStrategy;
		if (tmp != null) {
			// Runs the strategy's firm and backup transforms once per load, right after parsing.
			tmp.transformCdnFirmStrategy();
			tmp.transformBackupStrategy();
		}
	}

	private void collectIpSet() {
		CdnTotalStrategy tmp = totalStrategy;
		if (tmp == null) {
			return;
		}

		List<IpDowngradeAddress> ipStrategies = tmp.getIpStrategy();
		// A missing or empty ip strategy adds nothing, and the set keeps whatever it already
		// holds.
		if (ipStrategies != null && ipStrategies.size() > 0) {
			for (IpDowngradeAddress addr : ipStrategies) {
				// Null entries and entries without an ip list are skipped.
				if (addr != null && addr.getIpList() != null) {
					ipSet.addAll(addr.getIpList());
				}
			}
		}
	}

	public HashSet<String> getIpSet() {
		// Returns the shared static set itself, so callers see later additions.
		return ipSet;
	}

	public Map<String, String> getDomainFirmMap() {
		// Taken before the lock, so the build uses the strategy that was current when the method
		// was entered.
		final CdnTotalStrategy tmp = totalStrategy;
		synchronized (this) {
			// An empty cache means it is not yet built: after first use, or after notifyListeners
			// cleared it. If the build leaves it empty, it is tried again on the next call.
			if (domainFirmCache.size() == 0 && tmp != null) {
				List<CdnFirm> firmStrategy = tmp.getCdnFirmStrategy();
				// With no firm list, the empty cache is returned and the build is retried on the
				// next call.
				if (firmStrategy == null || firmStrategy.size() == 0) {
					return domainFirmCache;
				}
				for (CdnFirm firm : firmStrategy) {
					if (firm == null) {
						continue;
					}
					List<String> firmDomainList = firm.getCdnFirmDomainList();
					// Firms without their own domain are skipped, because there would be no value
					// to map to.
					if (TextUtils.isEmpty(firm.getDomain())) {
						continue;
					}
					for (String domain : firmDomainList) {
						// Example: a firm with domain F and list [a, b] gives a→F and b→F. If a
						// later firm also lists a, its domain replaces F for a.
						domainFirmCache.put(domain, firm.getDomain());
					}
				}
			}
		}

		// Returned outside the lock as the live map, so a clear in notifyListeners is visible to
		// holders of this reference.
		return domainFirmCache;
	}

	/**
	 * Finds the detect configuration for a domain and caches the result.
	 *
	 * @param redirectDomain domain to be detected
	 * @return the matching detect configuration, or null if none matches
	 */
	public CdnDetectUrl getCdnDetectUrl(String redirectDomain) {
		// A cached hit skips the scan. The cache is cleared after each recovery reload that has
		// listeners to notify.
		CdnDetectUrl detectUrl = detectUrlCache.get(redirectDomain);
		if (detectUrl != null) {
			return detectUrl;
		}
		CdnTotalStrategy tmp = totalStrategy;
		if (tmp == null) {
			return null;
		}

		List<CdnDetectUrl> detectUrls = tmp.getCdnDetectStrategy();
		if (detectUrls == null || detectUrls.size() == 0) {
			return null;
		}

		try {
			// Entries are tried in list order and the first match wins. Example: with a regex
			// ^.*\.x$ listed before an exact entry a.x, the domain a.x gets the regex entry.
			for (CdnDetectUrl du : detectUrls) {
				String domain = du.getDomain();
				// match_type 0 means exact string equality. 1 means Pattern.matches, which must
				// match the whole domain. Any other value never matches.
				int rule = du.getMatchType();
				if (domain == null) {
					continue;
				}
				if (rule == 0 && redirectDomain.equals(domain)) { // exact match
					detectUrlCache.put(redirectDomain, du);
					break;
				} else if (rule == 1 && Pattern.matches(domain, redirectDomain)) { // regex match
					detectUrlCache.put(redirectDomain, du);
					break;
				}
			}
			// Reading back from the cache gives null when the loop found no entry.
			detectUrl = detectUrlCache.get(redirectDomain);
			return detectUrl;
		} catch (Exception e) {
			Logger2.error("Cdn.ConfigManager", "getCdnDetectUrl redirectDomain:%s, occur e:%s",
					redirectDomain, Log.getStackTraceString(e));
			return null;
		}
	}

	public ExceptionCodeStrategy getExceptionCodeStrategy() {
		return exceptionCodeStrategy;
	}

	/**
	 * Synchronized together with the contains check, so a listener that is equal to one already
	 * added is not added twice. A null listener is logged and ignored.
	 */
	public synchronized void addListener(ConfigListener listener) {
		if (listener == null) {
			Logger2.warn("Cdn.ConfigManager", "listener is null");
			return;
		}

		if (!listeners.contains(listener)) {
			listeners.add(listener);
			// getListenerName is used only for this log line.
			Logger2.info("Cdn.ConfigManager", "listener:" + listener.getListenerName());
		}
	}

	private void notifyListeners() {
		if (listeners.size() == 0) {
			return;
		}

		// The size is read on each pass, so listeners added during the loop are also called.
		for (int i = 0; i < listeners.size(); i++) {
			ConfigListener listener = listeners.get(i);
			if (listener == null) {
				continue;
			}
			try {
				listener.onConfigUpdated();
			} catch (Exception e) {
				Logger2.error("Cdn.ConfigManager", "listenerList.size():"
						+ listeners.size() + ", index:" + i);
			}
		}

		// The caches are cleared after the listeners return. The next getCdnDetectUrl and
		// getDomainFirmMap calls rebuild them from the new strategy.
		detectUrlCache.clear();
		// Uses the same lock as getDomainFirmMap, so clearing never interleaves with a build of
		// the firm cache.
		synchronized (this) {
			domainFirmCache.clear();
		}
	}

	private static class ConfigHolder {
		private static final ConfigManager INSTANCE = new ConfigManager();
	}

	/**
	 * onConfigUpdated is called on the config change thread after each recovery-strategy reload,
	 * in registration order.
	 */
	public interface ConfigListener {
		String getListenerName();

		void onConfigUpdated();
	}

}
