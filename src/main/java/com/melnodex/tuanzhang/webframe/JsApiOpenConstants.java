/*
 * Empty final implementation that carries the interface's key constants into a concrete class.
 */
package com.melnodex.tuanzhang.webframe;

public final class JsApiOpenConstants implements JsApiOpenConstantsApi {
}
