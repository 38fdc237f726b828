package com.melnodex.tuanzhang.response;

/**
 * @apiNote cmt
 */
public class JSApiCmtResponse {
}
