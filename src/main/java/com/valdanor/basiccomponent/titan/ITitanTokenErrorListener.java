package com.valdanor.basiccomponent.titan;

/**
 * Hears that the server refused the access token the long link sent.
 */
public interface ITitanTokenErrorListener {
    ITitanTokenErrorListener PLACEHOLDER = (errorCode, errorMsg) -> {
    };

    void onTitanTokenError(int errorCode, String errorMsg);
}
