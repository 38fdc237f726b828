package com.melnodex.tuanzhang.response;

/**
 * @apiNote setTabBar
 */
public class JSApiSetTabBarResponse {
}
