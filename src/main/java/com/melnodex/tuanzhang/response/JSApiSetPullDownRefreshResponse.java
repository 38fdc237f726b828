package com.melnodex.tuanzhang.response;

/**
 * @apiNote setPullDownRefresh
 */
public class JSApiSetPullDownRefreshResponse {
}
