package com.melnodex.tuanzhang.response;

/**
 * @apiNote removeSkeleton
 */
public class JSApiRemoveSkeletonResponse {
}
