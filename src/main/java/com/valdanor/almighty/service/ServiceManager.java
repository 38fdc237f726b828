/*
 * Registry contract: add a service once, then look it up by id.
 */
package com.valdanor.almighty.service;

public interface ServiceManager {
    boolean addService(ServiceDescriptor service);

    ServiceDescriptor getService(String indexId);
}
