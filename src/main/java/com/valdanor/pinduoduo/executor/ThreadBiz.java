/*
 * Lists the business domains that threads are grouped by, each with a short tag that
 * ThreadPoolManager.setThreadName writes before '#' in a thread name. Parcelling stores only the
 * ordinal, and CREATOR turns the read int back into a constant by indexing values(), so both sides
 * of a parcel must share the same constant order.
 */
package com.valdanor.pinduoduo.executor;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * @hide
 * 线程分类
 */
public enum ThreadBiz implements Parcelable {
    /**
     * A tag need not match its constant: AVSDK gives "AV", Network "NW" and Reserved "RV", so
     * setThreadName(t, Network, "x") yields "NW#x".
     */
    AVSDK("AV"),
    Live("Live"),
    Moore("Moore"),
    Sagera("Sagera"),
    PXQ("PXQ"),
    CS("CS"),
    Chat("Chat"),
    Search("Search"),
    Network("NW"),
    Effect("Effect"),
    Goods("Goods"),
    PddUI("PddUI"),
    BS("BS"),
    Uno("Uno"),
    Lego("Lego"),
    SECURE("SECURE"),
    Mall("Mall"),
    Wallet("Wallet"),
    Home("Home"),
    Comment("Comment"),
    Checkout("Checkout"),
    Login("Login"),
    HX("HX"),                 //环信
    BC("BC"),
    Almighty("Almighty"),
    ACT("ACT"),
    Popup("Popup"),
    Startup("Startup"),
    Subjects("Subjects"),
    Image("Image"),
    DNS("DNS"),
    Personal("Personal"),
    Upgrade("Upgrade"),
    Papm("Papm"),
    Album("Album"),
    Tool("Tool"),

    Order("Order"), //订单
    Map("Map"), //地图
    Elfin("Elfin"),
    Router("Router"), //路由

    //StorageChecker
    STG("STG"),
    Tinker("Tinker"),
    FAS("FAS"),
    HTJ("HTJ"),
    PDC("PDC"),
    VMP("VMP"),
    Meco("Meco"),
    SA("SA"),
    Bridge("Bridge"),
    Test("Test"), // 单元测试
    IME("IME"),
    Reserved( "RV" ),  //  预留域Reserved，所有Meuris线程均归属于该域
    ;

    ThreadBiz(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }

    private final String tag;

    public static final Creator<ThreadBiz> CREATOR = new Creator<ThreadBiz>() {

        @Override
        public ThreadBiz createFromParcel(Parcel in) {
            // An int outside 0..values().length-1 throws ArrayIndexOutOfBoundsException, and
            // adding a constant anywhere but the end shifts every later ordinal and so changes
            // what a given int decodes to.
            return ThreadBiz.values()[in.readInt()];
        }

        @Override
        public ThreadBiz[] newArray(int size) {
            return new ThreadBiz[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(ordinal());
    }
}
