/*
 * Marker interface with no methods; implementers gain no behaviour through it.
 */
package com.valdanor.almighty.report;

public interface ReportTarget {
}
