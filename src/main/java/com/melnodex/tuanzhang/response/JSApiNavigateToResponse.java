package com.melnodex.tuanzhang.response;

/**
 * @apiNote navigateTo
 */
public class JSApiNavigateToResponse {
}
