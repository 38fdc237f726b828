package com.melnodex.tuanzhang.response;

/**
 * @apiNote loadingIndicator
 */
public class JSApiLoadingIndicatorResponse {
}
