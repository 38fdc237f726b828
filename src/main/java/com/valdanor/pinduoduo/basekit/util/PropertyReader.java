/*
 * Looks up a property value by name; RomPropertyReader supplies the implementations.
 */
package com.valdanor.pinduoduo.basekit.util;

public interface PropertyReader {
    String getProperty(String str);
}
