/*
 * Gson model for one domain-detection entry, carrying a domain, a detection path and two integer
 * codes whose meaning is decided by the code that reads them.
 */
package com.valdanor.basiccomponent.cdn.model;

import com.google.gson.annotations.SerializedName;

public class CdnDetectUrl {
    @SerializedName("domain")
    private String domain;
    /**
     * A key missing from the JSON leaves this and detectScheme at 0, which cannot be told apart
     * from an explicit 0.
     */
    @SerializedName("match_type")
    private int matchType;
    @SerializedName("detect_scheme")
    private int detectScheme;
    @SerializedName("detect_path")
    private String detectPath;

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public int getMatchType() {
        return matchType;
    }

    public void setMatchType(int matchType) {
        this.matchType = matchType;
    }

    public int getDetectScheme() {
        return detectScheme;
    }

    public void setDetectScheme(int detectScheme) {
        this.detectScheme = detectScheme;
    }

    public String getDetectPath() {
        return detectPath;
    }

    public void setDetectPath(String detectPath) {
        this.detectPath = detectPath;
    }
}
