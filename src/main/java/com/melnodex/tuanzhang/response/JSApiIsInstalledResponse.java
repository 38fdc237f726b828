/*
 * Carries one installed flag, which as a boxed Boolean can be true, false, or null when never set.
 */
package com.melnodex.tuanzhang.response;

/**
 * @apiNote isInstalled
 */
public class JSApiIsInstalledResponse {
//    installed (Boolean): 是否安装APP
    private Boolean installed;

    public void setInstalled(Boolean installed) {
        this.installed = installed;
    }

    public Boolean getInstalled() {
        return installed;
    }
}
