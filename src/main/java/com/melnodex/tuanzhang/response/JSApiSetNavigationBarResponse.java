package com.melnodex.tuanzhang.response;

/**
 * @apiNote setNavigationBar
 */
public class JSApiSetNavigationBarResponse {
}
