/*
 * Two priority levels with no attached values.
 */
package com.valdanor.almighty.bean;

public enum Priority {
    HIGH, LOW
}
