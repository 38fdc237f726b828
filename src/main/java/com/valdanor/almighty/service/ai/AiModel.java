/*
 * Model provider that also reports its own model id.
 */
package com.valdanor.almighty.service.ai;

public interface AiModel extends AiModelProvider {

    String getModelId();
}
