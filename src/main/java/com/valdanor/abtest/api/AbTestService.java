/*
 * Declares keyed queries that each take a caller-supplied default, plus listener registrations;
 * the AbTestService that AbProviderImpl returns simply echoes those defaults.
 */
package com.valdanor.abtest.api;

public interface AbTestService {

    boolean isFlowControl(String key, boolean isFlowControl);

    boolean staticRegisterABChangeListener(String key, boolean runOnUi, AbRegisterListener listener);

    void staticRegisterExpKeyChangedListener(String key, boolean runOnUi, ExpKeyListener listener);

    String getExpValue(String key, String expValue);

    void addAbChangeListener(AbChangeListener listener);

}
