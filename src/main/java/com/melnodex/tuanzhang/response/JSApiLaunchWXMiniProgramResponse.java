package com.melnodex.tuanzhang.response;

public class JSApiLaunchWXMiniProgramResponse {
    /**
     * These are the codes for openResult. A response that is never set reports 0, which reads as
     * SUCCESS.
     */
    public static final int SUCCESS = 0;
    public static final int FAILED = 1;
    public static final int UNINSTALL_WX = -1;
    //    openResult (Int): result of open mini-program
//    0- success
//    1- failed
//    -1- uninstall wechat
    private int openResult;

    public int getOpenResult() {
        return openResult;
    }

    public void setOpenResult(int openResult) {
        this.openResult = openResult;
    }
}
