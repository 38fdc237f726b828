package com.melnodex.tuanzhang.response;

/**
 * @apiNote log
 */
public class JSApiLogResponse {
}
