/*
 * Holds two flags that Gson fills from the keys DUO_PUSHER_RANKING_1 and DUO_PUSHER_RANKING_2, and
 * reports whether either is set.
 */
package com.melnodex.tuanzhang.webframe.bean;

import com.google.gson.annotations.SerializedName;

public class PushRankingAB {

    @SerializedName("DUO_PUSHER_RANKING_1")
    private boolean duoPusherRanking1;

    @SerializedName("DUO_PUSHER_RANKING_2")
    private boolean duoPusherRanking2;

    public boolean isDuoPusherRanking1() {
        return duoPusherRanking1;
    }

    public void setDuoPusherRanking1(boolean duoPusherRanking1) {
        this.duoPusherRanking1 = duoPusherRanking1;
    }

    public boolean isDuoPusherRanking2() {
        return duoPusherRanking2;
    }

    public void setDuoPusherRanking2(boolean duoPusherRanking2) {
        this.duoPusherRanking2 = duoPusherRanking2;
    }

    /**
     * True when either flag is set; a key missing from the JSON leaves its field false, so when
     * both are missing the result is false.
     */
    public boolean isShowPushRank() {
        return duoPusherRanking1 || duoPusherRanking2;
    }

    @Override
    public String toString() {
        return "PushRankingAB{" +
                "duoPusherRanking1=" + duoPusherRanking1 +
                ", duoPusherRanking2=" + duoPusherRanking2 +
                '}';
    }
}
