package com.melnodex.tuanzhang.network.resource

/**
 * Pairs a status with data, code and message. success fixes code 0 with a null message, while
 * error keeps all three given values.
 */
data class Resource<T>(val status: ResultStatus, val data: T?, val code: Int, val message: String?) {
    companion object {
        fun <T> success(data: T?): Resource<T> {
            return Resource(ResultStatus.SUCCESS, data, 0, null)
        }

        fun <T> error(code: Int, message: String?, data: T?): Resource<T> {
            return Resource(ResultStatus.ERROR, data, code, message)
        }
    }
}
