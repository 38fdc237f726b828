package com.melnodex.tuanzhang.response;

/**
 * @apiNote storageSet
 */
public class JSApiStorageSetResponse {
}
