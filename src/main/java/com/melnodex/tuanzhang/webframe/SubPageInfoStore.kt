/*
 * Supplies the fixed set of tab pages for the web frame. getInfo returns five SubPageInfo entries,
 * each holding a label, a full H5 URL, a number, a page key and normal and selected icons.
 * buildUrl reads h5Url from HostConfig on every call, so each getInfo call uses whatever host is
 * configured at that moment.
 */
package com.melnodex.tuanzhang.webframe

import com.melnodex.tuanzhang.network.host.HostConfig
import com.valdanor.logger.Logger2

object SubPageInfoStore {

    fun getInfo(): Array<SubPageInfo> {
        Logger2.info("SubPageInfoStore", "getInfo")
        // 推手排行
        val rankingPage = getRankingPage()
        // Array order is the order of the entries, with the ranking entry from getRankingPage
        // placed third, between the collection and invite entries.
        return arrayOf(
            // 精选
            SubPageInfo(
                "精选",
                buildUrl("/index.html"),
                10700,
                "index",
                WebFrameResources.Icons.indexIcon,
                WebFrameResources.Icons.indexIconSelected
            ),
            // 收藏夹
            SubPageInfo(
                "收藏夹",
                buildUrl("/duo_personal_collection.html"),
                13194,
                "duo_personal_collection",
                WebFrameResources.Icons.collectionIcon,
                WebFrameResources.Icons.collectionIconSelected
            ),
            rankingPage,
            // 邀请赚钱
            SubPageInfo(
                "邀请赚钱",
                buildUrl("/duo_send_redpack.html?type=10"),
                11255,
                "duo_send_redpack",
                WebFrameResources.Icons.redpackIcon,
                WebFrameResources.Icons.redpackIconSelected
            ),
            // 我的
            SubPageInfo(
                "我的",
                buildUrl("/duo_personal_center.html"),
                11226,
                "duo_personal_center",
                WebFrameResources.Icons.personalIcon,
                WebFrameResources.Icons.personalIconSelected
            )
        )
    }


    private fun getRankingPage(): SubPageInfo {
        return SubPageInfo(
            "推手排行",
            buildUrl("/duo_pusher_ranking.html"),
            86410,
            "ddtz_ranking",
            WebFrameResources.Icons.rankingIcon,
            WebFrameResources.Icons.rankingIconSelected
        )
    }


    /**
     * Plain concatenation with no separator handling, so each caller passes a path that starts
     * with "/"; a host H and "/index.html" give H/index.html.
     */
    private fun buildUrl(page: String): String {
        return HostConfig.getInstance().h5Url + page
    }
}
