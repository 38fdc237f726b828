/*
 * Provides pass-through A/B implementations: each method of the returned service and resolver
 * returns the default or value it was given, returns false, or does nothing. No state is kept
 * between calls, so registered listeners are never stored or invoked. No particular call order is
 * needed.
 */
package com.valdanor.abtest.impl;

import com.valdanor.abtest.api.AbChangeListener;
import com.valdanor.abtest.api.AbRegisterListener;
import com.valdanor.abtest.api.AbTestService;
import com.valdanor.abtest.api.ExpKeyListener;
import com.valdanor.abtest.api.ExpValueResolver;

public class AbProviderImpl implements AbProvider {

    /**
     * Each call builds a new anonymous instance, so two calls never return the same object.
     */
    @Override
    public AbTestService ab() {
        // No-op service: every query answers with the supplied default
        return new AbTestService() {
            @Override
            public boolean isFlowControl(String key, boolean isFlowControl) {
                return isFlowControl;
            }

            @Override
            public boolean staticRegisterABChangeListener(String key, boolean runOnUi, AbRegisterListener listener) {
                // Reports that registration did not happen; the listener is dropped and never
                // called.
                return false;
            }

            // The listener is ignored; nothing is stored for the key.
            @Override
            public void staticRegisterExpKeyChangedListener(String key, boolean runOnUi, ExpKeyListener listener) {
            }

            @Override
            public String getExpValue(String key, String expValue) {
                return expValue;
            }

            // The listener is discarded, so onABChanged never fires through this service.
            @Override
            public void addAbChangeListener(AbChangeListener listener) {
            }
        };
    }

    /**
     * This also creates a new instance per call; resolveValue returns exp for any key, including
     * null, so callers always get back what they passed.
     */
    @Override
    public ExpValueResolver optional() {
        return new ExpValueResolver() {
            @Override
            public String resolveValue(String key, String exp) {
                return exp;
            }
        };
    }
}
