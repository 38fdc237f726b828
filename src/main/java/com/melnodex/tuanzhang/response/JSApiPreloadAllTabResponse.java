package com.melnodex.tuanzhang.response;

/**
 * @apiNote preloadAllTab
 */
public class JSApiPreloadAllTabResponse {
}
