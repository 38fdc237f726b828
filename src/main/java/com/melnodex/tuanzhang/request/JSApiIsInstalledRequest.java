package com.melnodex.tuanzhang.request;

/**
 * isInstalled: the package name to look up.
 */
public class JSApiIsInstalledRequest {

    private String packageName;
    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getPackageName() {
        return packageName;
    }
}
