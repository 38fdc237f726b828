/*
 * Says how a failed cv fetch should be treated: NO_MORE makes UpgradeFreezer blacklist the cv, and
 * SLEEP makes it freeze the cv with growing delays.
 */
package com.valdanor.pinduoduo.arch.config.mango.error;

public class FailureResult {

    private FailureResult(FailureAction action, String cv) {
        this.action = action;
        this.cv = cv;
    }

    public static FailureResult of(FailureAction action) {
        FailureResult result = new FailureResult(action, null);

        return result;
    }

    public static FailureResult noMore() {
        return new FailureResult(FailureAction.NO_MORE, null);
    }

    public enum FailureAction {
        NO_MORE,
        SLEEP,
    }

    public FailureAction action;

    String cv;
}
