package com.valdanor.basiccomponent.titan;

/**
 * The AbstractTitanInterface in use; a default one until the app sets its own.
 */
public class TitanInterfaceHolder {
    private static volatile AbstractTitanInterface instance = new AbstractTitanInterface() {
    };

    public static AbstractTitanInterface getInsance() {
        return instance;
    }

    public static void setInstance(AbstractTitanInterface titanInterface) {
        instance = titanInterface;
    }
}
