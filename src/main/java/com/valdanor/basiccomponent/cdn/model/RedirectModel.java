/*
 * Gson model for one route rule pairing an input string with an output string, plus integer scheme
 * and rule codes and an abKey string.
 */
package com.valdanor.basiccomponent.cdn.model;

import com.google.gson.annotations.SerializedName;

public class RedirectModel {
    @SerializedName("input")
    private String input;
    @SerializedName("output")
    private String output;
    @SerializedName("scheme")
    private int scheme;
    @SerializedName("rule")
    private int rule;

    /**
     * Unlike the snake_case keys elsewhere in this package, this JSON key is camelCase "abKey", so
     * payloads must use that exact spelling; when absent the field is null.
     */
    @SerializedName("abKey")
    private String abKey;

    public String getInput() {
        return input;
    }

    public void setInput(String input) {
        this.input = input;
    }

    public String getOutput() {
        return output;
    }

    public void setOutput(String output) {
        this.output = output;
    }

    public int getScheme() {
        return scheme;
    }

    public void setScheme(int scheme) {
        this.scheme = scheme;
    }

    public int getRule() {
        return rule;
    }

    public void setRule(int rule) {
        this.rule = rule;
    }

    public String getAbKey() {
        return abKey;
    }

    public void setAbKey(String abKey) {
        this.abKey = abKey;
    }
}
