package com.melnodex.tuanzhang.response;

/**
 * @apiNote navigateBack
 */
public class JSApiNavigateBackResponse {
}
