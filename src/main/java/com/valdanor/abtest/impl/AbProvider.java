/*
 * Supplies the AbTestService and ExpValueResolver instances; AbProviderImpl is the implementation
 * shown here.
 */
package com.valdanor.abtest.impl;

import com.valdanor.abtest.api.AbTestService;
import com.valdanor.abtest.api.ExpValueResolver;

public interface AbProvider {
    AbTestService ab();
    ExpValueResolver optional();
}
