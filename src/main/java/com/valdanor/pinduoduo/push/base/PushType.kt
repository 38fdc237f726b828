/*
 * Names the push channel behind an event or PushChannel; label stays private.
 */
package com.valdanor.pinduoduo.push.base

enum class PushType(private val label: String) {
    NONE("none"),

    XIAOMI("xiaomi"),
    HUAWEI("huawei"),
    OPPO("oppo"),
    XINGE("xinge"),
    MEIZU("meizu"),
    VIVO("vivo"),
    HONOR("honor"),
}
