/*
 * Holds one user's id, role number, name and avatar.
 */
package com.melnodex.tuanzhang.base.entity

data class UserInfo (
        val userId: Long,
        val userRole: Int,
        val userName: String?,
        val avatar: String?
)
