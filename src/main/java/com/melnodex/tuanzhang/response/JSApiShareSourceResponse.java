package com.melnodex.tuanzhang.response;

/**
 * @apiNote shareSource
 */
public class JSApiShareSourceResponse {
}
