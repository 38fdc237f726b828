package com.melnodex.tuanzhang.response;

/**
 * @apiNote previewImageVideoBrowser
 */
public class JSApiPreviewImageVideoBrowserResponse {
}
