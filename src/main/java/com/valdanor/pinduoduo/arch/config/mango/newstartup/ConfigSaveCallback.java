/*
 * Callback that MangoInitializer passes to ConfigFacade.updateConfig to save the preset.
 */
package com.valdanor.pinduoduo.arch.config.mango.newstartup;

public interface ConfigSaveCallback {
    /**
     * 回调时把preset写到本地
     */
    void onPresetSaved();
}
