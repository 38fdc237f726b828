package com.melnodex.tuanzhang.request;

/**
 * launchWXMiniProgram: the mini program to open and what to hand it.
 */
public class JSApiLaunchWXMiniProgramRequest {

    private String userName;
    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserName() {
        return userName;
    }

    private String path;
    public void setPath(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    private int miniProgramType;
    public void setMiniProgramType(int miniProgramType) {
        this.miniProgramType = miniProgramType;
    }

    public int getMiniProgramType() {
        return miniProgramType;
    }

    private String extMsg;
    public void setExtMsg(String extMsg) {
        this.extMsg = extMsg;
    }

    public String getExtMsg() {
        return extMsg;
    }
}
