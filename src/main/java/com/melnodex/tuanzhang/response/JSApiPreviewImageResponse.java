package com.melnodex.tuanzhang.response;

/**
 * @apiNote previewImage
 */
public class JSApiPreviewImageResponse {
}
