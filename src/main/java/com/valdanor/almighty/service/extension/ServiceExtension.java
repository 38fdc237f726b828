/*
 * Marker type that adds nothing to ServiceDescriptor except a distinct type to implement.
 */
package com.valdanor.almighty.service.extension;

import com.valdanor.almighty.service.ServiceDescriptor;

public interface ServiceExtension extends ServiceDescriptor
{
}
