/*
 * Keeps services in a map keyed by their id, registering each id once and giving Parcelable
 * services the host as listener plus a label before storing them.
 */
package com.valdanor.almighty.service;

import com.valdanor.logger.Logger2;
import com.valdanor.almighty.Almighty;
import com.valdanor.almighty.platform.AlmightyHost;
import com.valdanor.almighty.service.extension.ServiceExtension;
import com.valdanor.almighty.service.parcel.ParcelableService;

import java.util.HashMap;
import java.util.Map;

public class ServiceManagerImpl implements ServiceManager {

    private final AlmightyHost host;
    private Map<String, ServiceDescriptor> services = new HashMap<>();

    public ServiceManagerImpl(final AlmightyHost host) {
        this.host = host;
    }

    @Override
    public synchronized boolean addService(ServiceDescriptor service) {
        // A duplicate id is rejected with a warning, and the first registration stays.
        if (services.containsKey(service.getServiceId())) {
            Logger2.warn("Almighty.AlmightyServiceManagerImpl", "addService, serviceId:%s already exist!", service.getServiceId());
            return false;
        }

        if (service instanceof ParcelableService) {
            ParcelableService parcelableService = (ParcelableService) service;
            parcelableService.setListener(host);

            // Extension services are labelled with the SDK version, other parcelable services with
            // the process name.
            if (service instanceof ServiceExtension) {
                parcelableService.setLabel(Almighty.getSdkVersion());
            } else {
                parcelableService.setLabel(Almighty.getProcessName());
            }
        }
        services.put(service.getServiceId(), service);
        return true;
    }

    @Override
    public ServiceDescriptor getService(String indexId) {
        // Returns null for an id that was never added.
        return services.get(indexId);
    }
}
