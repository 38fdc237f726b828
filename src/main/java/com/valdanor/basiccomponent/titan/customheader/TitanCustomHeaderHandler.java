package com.valdanor.basiccomponent.titan.customheader;

import java.util.Map;

/**
 * Handles the custom headers the long link delivers under one key.
 */
public interface TitanCustomHeaderHandler {
    boolean handleCustomHeaders(Map<String, String> headers);
}
