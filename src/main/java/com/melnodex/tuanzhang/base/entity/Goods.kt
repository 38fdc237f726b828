/*
 * Holds one goods entry with prices, tips, icons and tags; equality and hashing depend on goodsId
 * alone, so copies that differ in other fields still match.
 */
package com.melnodex.tuanzhang.base.entity

data class Goods(
    val goodsId: Long = 0,
    val goodsName: String?,
    val goodsSign: String?,
    val goodsThumbnailUrl: String?,
    val couponPrice: Long,
    val goodsFactPrice: Long,
    val minGroupPrice: Long,
    val cheapTip: Long?,
    val salesTip: String?,
    val iconList: List<Icon>?,
    val tagList: List<Tag>?,
    val adId: Long?,
    val afterCouponPrice: Long = 0,
    val discountPrice: Long = 0
) {
    /**
     * Two entries with the same goodsId are equal even when their prices or tags differ, which
     * keeps set and map behaviour consistent with hashCode.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Goods

        if (goodsId != other.goodsId) return false

        return true
    }

    override fun hashCode(): Int {
        return goodsId.hashCode()
    }

    data class Icon(
        val tagId: Long,
        val width: Int,
        val height: Int,
        val url: String?
    )

    data class Tag(
        val color: String?,
        val tagId: Long,
        val text: String?,
        val tagSeries: String?
    )
}
