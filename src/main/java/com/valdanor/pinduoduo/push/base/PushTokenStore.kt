/*
 * Keeps the latest token for each push channel in memory. Java callers reach these functions as
 * PushTokenStore, and a channel with no stored token reads as an empty string.
 */
@file:JvmName("PushTokenStore")

package com.valdanor.pinduoduo.push.base

private val tokens = HashMap<PushType, String>()

fun getToken(type: PushType): String {
    return tokens[type] ?: ""
}

fun setToken(type: PushType, token: String) {
    tokens[type] = token
}
