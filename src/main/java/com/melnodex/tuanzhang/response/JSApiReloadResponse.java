package com.melnodex.tuanzhang.response;

/**
 * @apiNote reload
 */
public class JSApiReloadResponse {
}
