/*
 * Rewrites urls according to route rules from ConfigManager's total strategy, grouped by rule type
 * into prefix, exact and regex lists. redirect loads the rules lazily on first use. It then tries,
 * in order, prefix rules, hosts remembered from earlier exact or regex hits, exact rules and regex
 * rules, and returns the first rewrite. A rule applies only if its experiment key is in
 * allowedAbKeys, the force-open switch is on, or AbTestManager enables it. Config updates empty
 * all lists and the remembered hosts, then reload the rules.
 */
package com.valdanor.basiccomponent.cdn.interceptor;

import android.text.TextUtils;
import android.util.Pair;

import com.valdanor.basiccomponent.cdn.manager.AbControlManager;
import com.valdanor.basiccomponent.cdn.manager.ConfigManager;
import com.valdanor.basiccomponent.cdn.model.CdnTotalStrategy;
import com.valdanor.basiccomponent.cdn.model.RedirectModel;
import com.valdanor.basiccomponent.cdn.util.CdnUrlUtils;
import com.valdanor.core.ab.AbTestManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UrlRedirectImpl implements UrlRedirect, ConfigManager.ConfigListener {
    private List<RedirectModel> prefixRules;
    private List<RedirectModel> exactRules;
    private List<RedirectModel> regexRules;
    /**
     * Experiment keys treated as always enabled; filled once, during initRoutes.
     */
    private final ArrayList<String> allowedAbKeys = new ArrayList<>();
    /**
     * Maps an input domain, matched by an exact or regex rule as the url's host, to that rule, so
     * later urls on the same host skip rule scanning; emptied on each config update.
     */
    private final ConcurrentHashMap<String, RedirectModel> matchedModels =
            new ConcurrentHashMap<>();
    private boolean initialized = false;

    /**
     * Synchronized and guarded by initialized, so the rules load and the listener registers only
     * once even when several first redirects race.
     */
    private synchronized void initRoutes() {
        if (initialized) {
            return;
        }
        loadRoutes();
        initialized = true;
        ConfigManager.getInstance().addListener(this);

        this.allowedAbKeys.add("ab_cdn_route_t00img_contain_5420");
        this.allowedAbKeys.add("ab_cdn_route_t16img_contain_5420");
        this.allowedAbKeys.add("ab_cdn_route_imsproduction_contain_5420");
        this.allowedAbKeys.add("ab_cdn_route_omsproduction_contain_5420");
    }

    /**
     * Appends to the lists without clearing them, so any reload must clear them first, as
     * onConfigUpdated does. Entries missing an input, output or experiment key are dropped, and
     * rule values other than 0, 1 or 2 are ignored.
     */
    private void loadRoutes() {
        CdnTotalStrategy totalStrategy = ConfigManager.getInstance().getTotalStrategy();

        if (totalStrategy == null) return;

        List<RedirectModel> routeStrategy = totalStrategy.getRouteStrategy();

        if (routeStrategy == null || routeStrategy.size() <= 0) return;

        for (RedirectModel routeModel : routeStrategy) {
            if (routeModel == null) continue;
            if (TextUtils.isEmpty(routeModel.getInput())
                    || TextUtils.isEmpty(routeModel.getOutput())
                    || TextUtils.isEmpty(routeModel.getAbKey())) {
                continue;
            }
            int rule = routeModel.getRule();

            switch (rule) {
                case 0:
                    if (prefixRules == null) {
                        prefixRules = new CopyOnWriteArrayList<>();
                    }
                    prefixRules.add(routeModel);
                    break;
                case 1:
                    if (exactRules == null) {
                        exactRules = new CopyOnWriteArrayList<>();
                    }
                    exactRules.add(routeModel);
                    break;
                case 2:
                    if (regexRules == null) {
                        regexRules = new CopyOnWriteArrayList<>();
                    }
                    regexRules.add(routeModel);
                    break;
            }
        }
    }

    private Pair<Boolean, String> applyRules(String url, List<RedirectModel> rules) {
        if (rules == null || rules.size() <= 0) {
            return new Pair<>(false, url);
        }
        for (RedirectModel rule : rules) {
            if (rule == null) continue;
            String input = rule.getInput();
            String output = rule.getOutput();
            boolean accessible =
                    allowedAbKeys.contains(rule.getAbKey())
                            || AbControlManager.forceOpen
                            || AbTestManager.getInstance().isFlowControl(rule.getAbKey(), false);
            if (!accessible) {
                continue;
            }
            switch (rule.getRule()) {
                case 0:
                    if (url.startsWith(input)) {
                        url = url.replace(input, output);
                        break;
                    } else {
                        continue;
                    }
                case 1:
                    if (input.equals(CdnUrlUtils.getHost(url))) {
                        url = url.replace(input, output);
                        matchedModels.put(input, rule);
                        break;
                    } else if (input.startsWith("/")) {
                        if (url.contains(input)) {
                            url = url.replace(input, output);
                            break;
                        }
                    }
                    continue;
                case 2:
                    // The pattern is compiled on every attempt, and only a match equal to the
                    // whole host is remembered in matchedModels.
                    Matcher matcher = Pattern.compile(input).matcher(url);
                    if (!matcher.find()) {
                        continue;
                    }
                    String hitDomain = CdnUrlUtils.getHost(url);
                    String replaceText = matcher.group();
                    url = url.replace(replaceText, output);
                    if (hitDomain.equals(replaceText)) {
                        matchedModels.put(replaceText, rule);
                    }
                    break;
            }
            String redirectedUrl = applyScheme(url, rule);
            return new Pair<>(true, redirectedUrl);
        }
        return new Pair<>(false, url);
    }

    /**
     * The remembered rule is rechecked against the experiment switch or force-open, but not
     * against allowedAbKeys, before the host is replaced with its output.
     */
    private Pair<Boolean, String> applyMatched(String url) {
        if (matchedModels.size() > 0) {
            String domain = CdnUrlUtils.getHost(url);
            RedirectModel matched = matchedModels.get(domain);
            if (matched != null
                    && (AbTestManager.getInstance().isFlowControl(matched.getAbKey(), false)
                    || AbControlManager.forceOpen)) {
                url = url.replace(domain, matched.getOutput());
                url = applyScheme(url, matched);

                return new Pair<>(true, url);
            }
        }

        return new Pair<>(false, url);
    }

    /**
     * Scheme 1 turns https into http, scheme 2 turns http into https, and other values leave the
     * url as it is.
     */
    private String applyScheme(String url, RedirectModel routeModel) {
        if (routeModel.getScheme() == 1 && url.startsWith("https://")) {
            url = url.replace("https://", "http://");
        } else if (routeModel.getScheme() == 2 && url.startsWith("http://")) {
            url = url.replace("http://", "https://");
        }

        return url;
    }

    @Override
    public String redirect(String url) {
        // Reads initialized without locking; initRoutes checks it again under its lock.
        if (!initialized) {
            initRoutes();
        }

        Pair<Boolean, String> result = applyRules(url, prefixRules);
        if (result.first) {
            return result.second;
        }
        result = applyMatched(url);
        if (result.first) {
            return result.second;
        }
        result = applyRules(url, exactRules);
        if (result.first) {
            return result.second;
        }

        result = applyRules(url, regexRules);
        if (result.first) {
            return result.second;
        }

        return url;
    }

    /**
     * The CopyOnWriteArrayList lists let a concurrent redirect iterate a snapshot while they are
     * cleared and refilled.
     */
    @Override
    public void onConfigUpdated() {
        matchedModels.clear();
        if (prefixRules != null) {
            prefixRules.clear();
        }
        if (exactRules != null) {
            exactRules.clear();
        }
        if (regexRules != null) {
            regexRules.clear();
        }
        loadRoutes();
    }

    @Override
    public String getListenerName() {
        return "UrlRedirectImpl";
    }
}
