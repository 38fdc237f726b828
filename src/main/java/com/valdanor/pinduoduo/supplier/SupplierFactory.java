package com.valdanor.pinduoduo.supplier;

/**
 * Chooses the OAID supplier for this device's vendor. The tree holds no vendor supplier, so every
 * device gets none and OaidManager reports no OAID.
 */
public final class SupplierFactory {
    private SupplierFactory() {
    }

    public static OaidSupplier create() {
        return null;
    }
}
