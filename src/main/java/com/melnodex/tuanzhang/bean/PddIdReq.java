/*
 * Holds the encrypted info and name sent to obtain an ID; it exposes only setters, and toString
 * prints both fields in quotes, with nulls shown as null.
 */
package com.melnodex.tuanzhang.bean;

public class PddIdReq {
    private String encryptInfo;
    private String name;

    public void setEncryptInfo(String encryptInfo) {
        this.encryptInfo = encryptInfo;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "PddIdReq{" +
                "encryptInfo='" + encryptInfo + '\'' +
                ", name='" + name + '\'' +
                '}';
    }
}
