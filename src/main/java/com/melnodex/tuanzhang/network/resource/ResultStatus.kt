package com.melnodex.tuanzhang.network.resource

/**
 * Result states; Resource's own factories produce only SUCCESS and ERROR.
 */
enum class ResultStatus {
    SUCCESS,
    ERROR,
    LOADING,
    EXCEPTION
}
