/*
 * Seven report field names reserved from custom use, kept in one shared HashSet for lookup.
 */
package com.valdanor.almighty.constants;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * ReservedKeys：上报字段 保留字段列表
 */
public interface ReservedKeys {
    Set<String> reservedKeys = new HashSet<>(Arrays.asList("SystemVersion", "ModelId", "Mode", "RuleUrl", "Scene", "EventId", "Result"));
}
