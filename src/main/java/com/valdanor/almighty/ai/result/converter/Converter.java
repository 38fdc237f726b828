/*
 * Links a request type to a result type; it declares no methods.
 */
package com.valdanor.almighty.ai.result.converter;

public interface Converter<Req, Resp> {

}
