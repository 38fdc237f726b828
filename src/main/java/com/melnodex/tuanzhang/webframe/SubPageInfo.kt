/*
 * Serializable description of one main tab: label, page URL, page number and name, plus local and
 * remote normal and highlighted icons.
 */
package com.melnodex.tuanzhang.webframe

import java.io.Serializable

data class SubPageInfo(
    @JvmField var text: String?,
    @JvmField var url: String?,
    @JvmField var pageSn: Int,
    @JvmField var pageName: String,
    @JvmField var iconDrawable: Int,
    @JvmField var iconDrawableHL: Int,
    @JvmField var icon: String? = null,
    @JvmField var iconHL: String? = null
) : Serializable
