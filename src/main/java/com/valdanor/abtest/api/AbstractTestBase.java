/*
 * Base class with three callback hooks that all do nothing until a subclass overrides them.
 */
package com.valdanor.abtest.api;

public abstract class AbstractTestBase {
    public void onConfigChanged(){}

    public void onUpdate(int type, String data){}

    public void onABChanged(){}

}
