/*
 * Pairs the share screen's view with its presenter. Presenter calls take a group or goods id plus
 * an extension map, start a coroutine request and return its Job so the caller can cancel it.
 * Results come back through View2's show methods, and View2 also has loading and error hooks.
 */
package com.melnodex.tuanzhang.share.contract

import com.melnodex.tuanzhang.share.bean.GenerateImageResponse
import com.melnodex.tuanzhang.share.bean.GenerateQrCodeUrlResponse
import com.melnodex.tuanzhang.share.bean.GenerateRedUrlResponse
import com.melnodex.tuanzhang.share.bean.GenerateSpGoodsImageResponse
import com.melnodex.tuanzhang.share.bean.GenerateUrlResponse
import com.melnodex.tuanzhang.share.bean.GroupForShareResponse
import kotlinx.coroutines.Job

interface ShareContract {
    /**
     * Each request fills its own part of the view; a null result leaves that part as it is.
     */
    interface View2 {
        fun showGroupShare(bean: GroupForShareResponse.ResultBean?)
        fun showShareUrl(bean: GenerateUrlResponse.ResultBean?)
        fun showRedUrl(bean: GenerateRedUrlResponse.ResultBean?)
        fun showQrCodeImage(bean: GenerateImageResponse.ResultBean?)
        fun showSpGoodsImage(bean: GenerateSpGoodsImageResponse.ResultBean?)
        fun showQrCodeUrl(bean: GenerateQrCodeUrlResponse.ResultBean?)
        fun showError()
        fun showLoading()
        fun hideLoading()
    }

    interface Presenter {
        /**
         * The nullable Job lets callers store only the requests they got a handle for, as the
         * fragment does with its jobs list.
         */
        fun requestUrlWithRoutines(groupId: Long, extMap: Map<String, String>): Job?

        fun requestRedUrlWithRoutines(groupId: Long, extMap: Map<String, String>): Job?
        fun requestQrCodeImageWithRoutines(groupId: Long, scene: String, extMap: Map<String, String>): Job?
        fun requestQrCodeUrlWithRoutines(goodsId: Long, extMap: Map<String, String>): Job?
    }
}
