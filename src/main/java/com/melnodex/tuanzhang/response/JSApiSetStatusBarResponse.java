package com.melnodex.tuanzhang.response;

/**
 * @apiNote setStatusBar
 */
public class JSApiSetStatusBarResponse {
}
