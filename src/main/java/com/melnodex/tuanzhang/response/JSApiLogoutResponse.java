package com.melnodex.tuanzhang.response;

/**
 * @apiNote logout
 */
public class JSApiLogoutResponse {
}
