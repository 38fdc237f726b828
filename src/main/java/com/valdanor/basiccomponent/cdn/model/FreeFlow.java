package com.valdanor.basiccomponent.cdn.model;

/**
 * One free-flow rule: a URL on the input host is fetched from the output host instead.
 */
public class FreeFlow {
    private String input;
    private String output;

    public String getInput() {
        return input;
    }

    public String getOutput() {
        return output;
    }
}
