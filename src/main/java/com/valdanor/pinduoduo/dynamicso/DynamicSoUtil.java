/*
 * Sends requests for native libraries by name through one static fetcher. The three
 * checkAndFetchSo overloads fill in defaults and pass the request on: needDownload is true unless
 * given, and dependencyBusiness is null. The built-in fetcher looks nothing up and downloads
 * nothing. It hands each requested name straight back to the callback, in list order.
 */
package com.valdanor.pinduoduo.dynamicso;

import com.valdanor.logger.Logger2;

import java.util.List;

public class DynamicSoUtil {

    private static SoFetcher fetcher = createDefaultFetcher();

    private static SoFetcher createDefaultFetcher() {
        return new SoFetcher() {
            @Override
            public void fetch(List<String> soNameList, SoPathCallback soPathCallback, String dependencyBusiness, boolean needDownload) {
                // dependencyBusiness and needDownload are ignored here. A null list throws a
                // NullPointerException when the loop starts.
                for (String soName : soNameList) {
                    soPathCallback.accept(soName);
                }
            }
        };
    }

    public static void checkAndFetchSo(List<String> soNames, SoPathCallback callback) {
        checkAndFetchSo(soNames, callback, true);
    }

    public static void checkAndFetchSo(List<String> soNames, SoPathCallback callback, boolean needDownload) {
        checkAndFetchSo(soNames, callback, null, needDownload);
    }

    public static void checkAndFetchSo(List<String> soNames, SoPathCallback callback, String dependencyBusiness, boolean needDownload) {
        // The field is read once into a local, so the null check and the call use the same
        // fetcher. When it is null the request is only logged, and the callback never runs.
        SoFetcher currentFetcher = fetcher;
        if (currentFetcher == null) {
            Logger2.error("Pdd.DynamicSOUtil", "checkAndFetchSo imple null");
            return;
        }
        currentFetcher.fetch(soNames, callback, dependencyBusiness, needDownload);
    }

    public interface SoFetcher {
        void fetch(List<String> soNameList, SoPathCallback callback, String dependencyBusiness, boolean needDownload);
    }

    public interface SoPathCallback {
        void accept(String soPath);
    }
}
