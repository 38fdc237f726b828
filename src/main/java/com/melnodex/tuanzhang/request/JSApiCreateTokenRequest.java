/*
 * Declares no fields; an instance carries no parameters beyond its class.
 */
package com.melnodex.tuanzhang.request;

public class JSApiCreateTokenRequest {
}
