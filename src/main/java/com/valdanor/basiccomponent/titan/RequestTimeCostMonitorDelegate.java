/*
 * Holds a replaceable static delegate for recording hosts and forwards recordOnlyShortLink to it.
 * The default delegate does nothing, so calls made before any registration are ignored.
 */
package com.valdanor.basiccomponent.titan;

public class RequestTimeCostMonitorDelegate {

    private static IRequestTimeCostMonitorDelegate iRequestTimeCostMonitorDelegate = new IRequestTimeCostMonitorDelegate() {
        @Override
        public void recordOnlyShortLink(final String host) {

        }
    };

    /**
     * Passing null here makes later recordOnlyShortLink calls throw NullPointerException, because
     * forwarding does no check.
     */
    public static void setiRequestTimeCostMonitorDelegate(IRequestTimeCostMonitorDelegate iRequestTimeCostMonitorDelegate) {
        RequestTimeCostMonitorDelegate.iRequestTimeCostMonitorDelegate = iRequestTimeCostMonitorDelegate;
    }

    public static void recordOnlyShortLink(final String host) {
        iRequestTimeCostMonitorDelegate.recordOnlyShortLink(host);
    }

    public static interface IRequestTimeCostMonitorDelegate {
        void recordOnlyShortLink(String host);
    }

}
