package com.melnodex.tuanzhang.response;

/**
 * @apiNote setTabBadge
 */
public class JSApiSetTabBadgeResponse {
}
