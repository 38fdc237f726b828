/*
 * Parcelable service whose id is the key ServiceManagerImpl stores it under.
 */
package com.valdanor.almighty.service;

import android.os.Parcelable;

public interface ServiceDescriptor extends Parcelable {
    String getServiceId();
}
