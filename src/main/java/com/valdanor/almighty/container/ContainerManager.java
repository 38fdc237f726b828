package com.valdanor.almighty.container;

import com.valdanor.almighty.platform.AlmightyModule;

/**
 * 模块容器管理器
 */
public interface ContainerManager extends AlmightyModule {

}
