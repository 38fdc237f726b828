/*
 * Declares a checked exception type for quick calls that adds no fields or messages.
 */
package com.valdanor.pinduoduo.arch.quickcall;

public class QuickCallException extends Exception {
}
