/*
 * Gathers device and app details for a system info reply: brand, model, language and version
 * strings, plus screen, window and status bar sizes and a pixel ratio as Float. Every field is
 * boxed, so any value left unset reads back as null. The setters store what they receive without
 * conversion or range checks.
 */
package com.melnodex.tuanzhang.response;

public class JSApiSystemInfoResponse {
//    brand 移动设备品牌 / String
//    model 移动设备型号 / String
//    pixelRatio 设备像素比 / Float
//    screenWidth 设备屏幕宽度 / Float
//    screenHeight 设备屏幕高度 / Float
//    windowWidth 设备窗口宽度 / Float
//    windowHeight 设备窗口高度 / Float
//    statusBarHeight 状态栏高度 /  Float
//    language 设备的语言 / String
//    appVersion 版本字符串 / String
//    systemVersion 系统版本 / String
    private String brand ;
    private String model ;
    /**
     * No scaling happens here: the size fields below keep whatever unit the caller supplies, and
     * pixelRatio is never applied to them.
     */
    private Float pixelRatio ;
    private Float screenWidth ;
    private Float screenHeight ;
    /**
     * Window size is kept apart from screen size, and nothing derives one from the other, so each
     * pair must be set on its own.
     */
    private Float windowWidth ;
    private Float windowHeight ;
    /**
     * Boxed like the other sizes, so a missing status bar height reads back as null, not 0.
     */
    private Float statusBarHeight ;
    private String language ;
    /**
     * appVersion and systemVersion are both free-form strings; no parsing or comparison is done on
     * them here.
     */
    private String appVersion ;
    private String systemVersion ;

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public String getBrand() {
        return brand;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getModel() {
        return model;
    }

    public void setPixelRatio(Float pixelRatio) {
        this.pixelRatio = pixelRatio;
    }

    public Float getPixelRatio() {
        return pixelRatio;
    }

    public void setScreenWidth(Float screenWidth) {
        this.screenWidth = screenWidth;
    }

    public Float getScreenWidth() {
        return screenWidth;
    }

    public void setScreenHeight(Float screenHeight) {
        this.screenHeight = screenHeight;
    }

    public Float getScreenHeight() {
        return screenHeight;
    }

    public void setWindowWidth(Float windowWidth) {
        this.windowWidth = windowWidth;
    }

    public Float getWindowWidth() {
        return windowWidth;
    }

    public void setWindowHeight(Float windowHeight) {
        this.windowHeight = windowHeight;
    }

    public Float getWindowHeight() {
        return windowHeight;
    }

    public void setStatusBarHeight(Float statusBarHeight) {
        this.statusBarHeight = statusBarHeight;
    }

    public Float getStatusBarHeight() {
        return statusBarHeight;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getLanguage() {
        return language;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setSystemVersion(String systemVersion) {
        this.systemVersion = systemVersion;
    }

    public String getSystemVersion() {
        return systemVersion;
    }
}
