package com.melnodex.tuanzhang.response;

/**
 * @apiNote launchApplication
 */
public class JSApiLaunchApplicationResponse {
}
