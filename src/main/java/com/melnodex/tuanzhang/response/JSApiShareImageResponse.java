package com.melnodex.tuanzhang.response;

/**
 * @apiNote shareImage
 */
public class JSApiShareImageResponse {
}
