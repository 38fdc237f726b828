package com.melnodex.tuanzhang.response;

/**
 * @apiNote navigateToRoot
 */
public class JSApiNavigateToRootResponse {
}
