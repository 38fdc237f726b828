/*
 * Placeholder container manager with FRAMEWORK scope and a fixed module name. The constructor
 * passes the host to the base class, and onStart does no work and reports false.
 */
package com.valdanor.almighty.stub;

import com.valdanor.almighty.base.AlmightyBaseModule;
import com.valdanor.almighty.container.ContainerManager;
import com.valdanor.almighty.platform.AlmightyHost;

/**
 * 空壳模块容器管理器
 */
public class EmptyContainerManager extends AlmightyBaseModule implements ContainerManager {

    public EmptyContainerManager(AlmightyHost host) {
        setHost(host);
    }

    @Override
    public ModuleScope getScope() {
        return ModuleScope.FRAMEWORK;
    }

    @Override
    public String getModuleName() {
        return "EmptyAlmightyContainerManager";
    }

    @Override
    protected boolean onStart() {
        return false;
    }
}
