package com.valdanor.basiccomponent.titan;

import com.valdanor.basiccomponent.titan.aidl.TitanDowngradeConfig;

/**
 * Supplies the downgrade config the service asks for; null when there is none.
 */
public interface ITitanDowngradeConfigListener {
    ITitanDowngradeConfigListener PLACEHOLDER_LISTENER = () -> null;

    TitanDowngradeConfig getTitanDowngradeConfig();
}
