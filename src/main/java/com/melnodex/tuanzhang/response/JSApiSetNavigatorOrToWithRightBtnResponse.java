/*
 * Empty response type; it declares no fields or methods.
 */
package com.melnodex.tuanzhang.response;

public class JSApiSetNavigatorOrToWithRightBtnResponse {
}
