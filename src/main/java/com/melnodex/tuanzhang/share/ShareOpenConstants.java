/*
 * Class that cannot be instantiated; it exposes the share scene constants it inherits from
 * ShareOpenConstantsApi.
 */
package com.melnodex.tuanzhang.share;

public class ShareOpenConstants implements ShareOpenConstantsApi {
    private ShareOpenConstants(){}
}
