/*
 * Holds a single pddid string, set and returned as given with no checks.
 */
package com.melnodex.tuanzhang.response;

/**
 * @apiNote pddid
 */
public class JSApiPddidResponse {
    private String pddid;

    public void setPddid(String pddid) {
        this.pddid = pddid;
    }

    public String getPddid() {
        return pddid;
    }
}
