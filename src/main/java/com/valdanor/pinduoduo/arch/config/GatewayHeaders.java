package com.valdanor.pinduoduo.arch.config;

/**
 * Http Header exchanged with the gateway.
 */
public interface GatewayHeaders {

    /**
     * Get gateway header key.
     *
     * @return key for gateway header.
     */
    String getKey();

    /**
     * Gateway header value.
     *
     * @return gateway header value.
     */
    String getValue();

    /**
     * Set http response header.
     * NB: The Response Header Key is the same as this request header key.
     */
    void setResponse(String version);
}
