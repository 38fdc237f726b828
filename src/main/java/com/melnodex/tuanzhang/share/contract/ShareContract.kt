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
     * Each showGroupShare overload takes one response type, so each request fills its own part of
     * the view.
     */
    interface View2 {
        fun showGroupShare(bean: GroupForShareResponse.ResultBean)
        fun showGroupShare(bean: GenerateUrlResponse.ResultBean)
        fun showGroupShare(bean: GenerateRedUrlResponse.ResultBean)
        fun showGroupShare(bean: GenerateImageResponse.ResultBean)
        fun showGroupShare(bean: GenerateQrCodeUrlResponse.ResultBean)
        fun showGroupShare(bean: GenerateSpGoodsImageResponse.ResultBean)
        fun showError()
        fun showLoading()
        fun hideLoading()
    }

    interface Presenter {
        /**
         * The caller keeps the returned Job so it can cancel the request later; a null return is
         * simply not tracked.
         */
        fun loadShareLink(goodsId: Long, channel: String, ext: Map<String, String>?): Job?

        fun loadRedShare(goodsId: Long, ext: Map<String, String>?): Job?
        fun loadQrCode(goodsId: Long, ext: Map<String, String>?): Job?
        fun loadSpGoodsImage(goodsId: Long, ext: Map<String, String>?): Job?
    }
}
