/*
 * Named source that answers whether it can supply a given model id.
 */
package com.valdanor.almighty.service.ai;

public interface AiModelProvider {

    String getName();

    boolean hasModel(String id);
}
