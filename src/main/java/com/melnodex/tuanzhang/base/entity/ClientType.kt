/*
 * Maps each client kind to a fixed integer code, 0 or 1.
 */
package com.melnodex.tuanzhang.base.entity

enum class ClientType(val code: Int) {
    C_CLIENT(0),
    B_CLIENT(1)
}
