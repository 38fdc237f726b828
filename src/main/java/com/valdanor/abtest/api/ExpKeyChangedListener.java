/*
 * Subtype of ExpKeyListener that adds no methods of its own.
 */
package com.valdanor.abtest.api;

public interface ExpKeyChangedListener extends ExpKeyListener {
}
