package com.melnodex.tuanzhang.response;

/**
 * @apiNote systemShare
 */
public class JSApiSystemShareResponse {
}
