/*
 * Builds share-related backend requests (share URL, red URL, group share data, QR code image,
 * special goods image and QR code URL) and hands each parsed result to the view. Every request
 * method first checks that the context is still valid and returns null if not; otherwise it
 * launches a GlobalScope coroutine on the IO dispatcher and returns its Job. The coroutine posts
 * the request as JSON through the shared app OkHttp client and parses the reply with Gson. It then
 * switches to the main dispatcher to call the matching view method. Whether auth headers are
 * attached is decided per call by TzAbConstants.isNoDoubleToken, and requestRedUrlWithRoutines
 * chains into requestSpGoodsImageWithRoutines when the reply carries a short URL.
 */
package com.melnodex.tuanzhang.share.presenter.impl

import android.content.Context
import android.text.TextUtils
import com.melnodex.tuanzhang.app.PddApp
import com.melnodex.tuanzhang.base.http.HttpErrorHandler
import com.melnodex.tuanzhang.base.storage.ContextUtils
import com.melnodex.tuanzhang.base.storage.TzAbConstants
import com.melnodex.tuanzhang.base_widget.ToastUtil
import com.melnodex.tuanzhang.network.ApiHttpClients
import com.melnodex.tuanzhang.network.host.HostConfig
import com.melnodex.tuanzhang.share.bean.GenerateImageRequest
import com.melnodex.tuanzhang.share.bean.GenerateImageResponse
import com.melnodex.tuanzhang.share.bean.GenerateQrCodeUrlRequest
import com.melnodex.tuanzhang.share.bean.GenerateQrCodeUrlResponse
import com.melnodex.tuanzhang.share.bean.GenerateRedUrlRequest
import com.melnodex.tuanzhang.share.bean.GenerateRedUrlResponse
import com.melnodex.tuanzhang.share.bean.GenerateSpGoodsImageRequest
import com.melnodex.tuanzhang.share.bean.GenerateSpGoodsImageResponse
import com.melnodex.tuanzhang.share.bean.GenerateUrlRequest
import com.melnodex.tuanzhang.share.bean.GenerateUrlResponse
import com.melnodex.tuanzhang.share.bean.GroupForShareRequest
import com.melnodex.tuanzhang.share.bean.GroupForShareResponse
import com.melnodex.tuanzhang.share.contract.ShareContract
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.valdanor.logger.Logger2
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody

/**
 * The view is nullable and is read with a safe call at each callback, so if it is null when a
 * reply arrives the result is dropped with no error; the context serves both the validity check
 * and the error-code handler.
 */
class WXSharePresenterImplV3(private var view: ShareContract.View2?, private val context: Context) : ShareContract.Presenter {

    /**
     * When true, exceptions caught in the request coroutines are shown as a toast; when false they
     * are dropped without logging.
     */
    private var debugMode: Boolean = false

    /**
     * The request object is filled in on the caller's thread before the coroutine starts, so a
     * non-numeric sectionId (for example "abc") throws NumberFormatException to the caller instead
     * of reaching the catch block below.
     */
    override fun requestUrlWithRoutines(groupId: Long, extMap: Map<String, String>): Job? {
        if (!ContextUtils.isContextValid(context)) return null
        val request = GenerateUrlRequest()
        request.token = PddApp.get().token
        request.goodsId = groupId.toString()
        request.generateShortUrl = true

        // Only keys that are present are copied; for example extMap {"sectionId":"12"} sets
        // sectionId to 12L and leaves sectionName and zsDuoId untouched.
        if (extMap.containsKey("sectionId"))
            // A key that is present but maps to null reaches error("") and throws
            // IllegalStateException.
            request.sectionId = (extMap["sectionId"] ?: error("")).toLong()
        if (extMap.containsKey("sectionName"))
            request.sectionName = extMap["sectionName"]
        if (extMap.containsKey("zsDuoId"))
            request.zsDuoId = extMap["zsDuoId"]
        if (extMap.containsKey("extraInfo")) {
            // The anonymous TypeToken subclass keeps the generic type, so Gson builds a
            // Map<String, String>; extraInfo must hold a JSON object string such as {"a":"b"}.
            val type = object : TypeToken<Map<String, String>>() {}.type
            request.extraInfo = Gson().fromJson(extMap["extraInfo"], type)
        }
        // The IO dispatcher is used because execute() below blocks the thread until the HTTP reply
        // arrives.
        return GlobalScope.launch(Dispatchers.IO) {
            Logger2.info(TAG, "request = %s", request)
            val body = RequestBody.create(MediaType.parse("application/json"), Gson().toJson(request))
            // The etag value is only sent when the header branch below is taken.
            val etag = PddApp.get().pddId

            Logger2.info(TAG, "generate url: %s", HostConfig.getInstance().generateCouponUrl)

            // When isNoDoubleToken is true the request carries no headers; otherwise both the
            // AccessToken and etag headers are added.
            val httpRequest: Request = if (TzAbConstants.isNoDoubleToken) {
                Request.Builder()
                        .url(HostConfig.getInstance().generateCouponUrl)
                        .post(body)
                        .build()
            } else {
                Request.Builder()
                        .url(HostConfig.getInstance().generateCouponUrl)
                        .post(body)
                        .header("AccessToken", PddApp.get().token)
                        .header("etag", etag)
                        .build()
            }

            try {
                val response = ApiHttpClients.getAppClient().newCall(httpRequest).execute()
                // With no body the text becomes the literal ERROR, which Gson cannot read as an
                // object, so parsing throws and control goes to the catch block; string() reads
                // and closes the body, so it is called only once.
                val result = if (response.body() == null) {
                    "ERROR"
                } else {
                    response.body()!!.string()
                }

                Logger2.info(TAG, "generate url result: %s", result)

                // Gson returns null for an empty reply body, which is why the next check tests for
                // null.
                val data = Gson().fromJson(result, GenerateUrlResponse::class.java)
                Logger2.info(TAG, "response : %s", data)
                // On a null or unsuccessful reply, the request is logged, and the error code is
                // handed to HttpErrorHandler on the main thread only when isHandleError is on.
                if (data == null || !data.isSuccess) {
                    Logger2.error(TAG, "getGroupForShare fail request is: %s", request.toString())
                    if (TzAbConstants.isHandleError) {
                        withContext(Dispatchers.Main) {
                            HttpErrorHandler().handleErrorCode(context, data.errorCode.toInt())
                        }
                    }
                    // cancel() marks this coroutine's own Job as cancelled, so a caller holding
                    // the returned Job sees it cancelled rather than completed normally.
                    cancel()
                }
                // The view callback is switched to the main dispatcher because Android views may
                // only be touched on the main thread.
                if (data.isSuccess && data.result != null) {
                    withContext(Dispatchers.Main) {
                        view?.showShareUrl(data.result)
                        Logger2.info(TAG, "UI response : %s", data.result.toString())
                    }
                }
            } catch (e: Exception) {
                // Every exception in the network and parse steps ends here, and the view gets no
                // callback.
                if (debugMode) ToastUtil.show(e.toString())
            }
        }
    }

    /**
     * Unlike requestUrlWithRoutines, goodsId is sent as a Long, the token goes only in the header,
     * and extraInfo is the only key read from extMap.
     */
    override fun requestRedUrlWithRoutines(groupId: Long, extMap: Map<String, String>): Job? {
        if (!ContextUtils.isContextValid(context)) return null
        val request = GenerateRedUrlRequest()
        // The scene code, domain and URL scene are fixed values sent unchanged on every call.
        request.sceneCode = 115L
        request.domain = "url_domain"
        request.goodsId = groupId
        request.generateUrlScene = 1
        if (extMap.containsKey("extraInfo")) {
            val type = object : TypeToken<Map<String, String>>() {}.type
            request.extraInfo = Gson().fromJson(extMap["extraInfo"], type)
        }

        return GlobalScope.launch(Dispatchers.IO) {
            Logger2.info(TAG, "redRequest = %s", request)
            val body = RequestBody.create(MediaType.parse("application/json"), Gson().toJson(request))
            val etag = PddApp.get().pddId

            // This call posts to generateUrl, not generateCouponUrl.
            Logger2.info(TAG, "generate red url: %s", HostConfig.getInstance().generateUrl)

            val httpRequest: Request = if (TzAbConstants.isNoDoubleToken) {
                Request.Builder()
                        .url(HostConfig.getInstance().generateUrl)
                        .post(body)
                        .build()
            } else {
                Request.Builder()
                        .url(HostConfig.getInstance().generateUrl)
                        .post(body)
                        .header("AccessToken", PddApp.get().token)
                        .header("etag", etag)
                        .build()
            }

            try {
                val response = ApiHttpClients.getAppClient().newCall(httpRequest).execute()
                val result = if (response.body() == null) {
                    "ERROR"
                } else {
                    response.body()!!.string()
                }

                Logger2.info(TAG, "generate red url result: %s", result)

                val data = Gson().fromJson(result, GenerateRedUrlResponse::class.java)
                Logger2.info(TAG, "response : %s", data)
                if (data == null || !data.isSuccess) {
                    Logger2.error(TAG, "getGenerateRedUrl fail request is: %s", request.toString())
                    if (TzAbConstants.isHandleError) {
                        withContext(Dispatchers.Main) {
                            HttpErrorHandler().handleErrorCode(context, data.errorCode.toInt())
                        }
                    }
                    cancel()
                }
                if (data.isSuccess && data.result != null) {
                    // This block runs on the main dispatcher; requestSpGoodsImageWithRoutines
                    // launches its own IO coroutine, and join() suspends here without blocking the
                    // main thread, so the image callback (showSpGoodsImage or hideLoading) always
                    // comes before showRedUrl.
                    withContext(Dispatchers.Main) {
                        //如果shortUrl不为空再尝试请求spGoods 接口
                        val shortUrl = data.result?.shortUrl
                        // A null or empty shortUrl skips the image request; if the context has
                        // become invalid the call returns null and the join is skipped as well.
                        if (!shortUrl.isNullOrEmpty()) {
                            requestSpGoodsImageWithRoutines(groupId, extMap, shortUrl)?.join()
                        }

                        // showRedUrl runs whether or not the image request succeeded, since the
                        // image outcome is not checked.
                        view?.showRedUrl(data.result)
                        Logger2.info(TAG, "UI response : %s", data.result.toString())
                    }
                }
            } catch (e: Exception) {
                if (debugMode) ToastUtil.show(e.toString())
            }
        }
    }

    /**
     * Not declared as an override, so it is reachable only through this class; the request is
     * built inside the coroutine rather than on the caller's thread.
     */
    fun requestGroupWithRoutines(groupId: Long): Job? {
        if (!ContextUtils.isContextValid(context)) return null
        return GlobalScope.launch(Dispatchers.IO) {
            val request = GroupForShareRequest()
            request.token = PddApp.get().token
            request.duoGroupId = groupId.toString()
            val body = RequestBody.create(MediaType.parse("application/json"), Gson().toJson(request))
            val etag = PddApp.get().pddId

            val httpRequest: Request = if (TzAbConstants.isNoDoubleToken) {
                Request.Builder()
                        .url(HostConfig.getInstance().groupShareUrl)
                        .post(body)
                        .build()
            } else {
                Request.Builder()
                        .url(HostConfig.getInstance().groupShareUrl)
                        .post(body)
                        .header("AccessToken", PddApp.get().token)
                        .header("etag", etag)
                        .build()
            }

            try {
                val response = ApiHttpClients.getAppClient().newCall(httpRequest).execute()
                val result = if (response.body() == null) {
                    "ERROR"
                } else {
                    response.body()!!.string()
                }

                Logger2.info(TAG, "requestGroup result: %s", result)

                val data = Gson().fromJson(result, GroupForShareResponse::class.java)
                Logger2.info(TAG, "response : %s", data)
                // There is no else branch: an unsuccessful reply logs the result but gives the
                // view no callback, not even hideLoading.
                if (data.isSuccess && data.result != null) {
                    withContext(Dispatchers.Main) {
                        view?.showGroupShare(data.result)
                        Logger2.info(TAG, "UI response : %s", data.result.toString())
                    }
                }
            } catch (e: Exception) {
                if (debugMode) ToastUtil.show(e.toString())
            }
        }

    }

    /**
     * The extMap keys are handled as in requestUrlWithRoutines, but here they are read inside the
     * coroutine on the IO thread.
     */
    override fun requestQrCodeImageWithRoutines(groupId: Long, scene: String, extMap: Map<String, String>): Job? {
        if (!ContextUtils.isContextValid(context)) return null
        return GlobalScope.launch(Dispatchers.IO) {
            val request = GenerateImageRequest()
            request.token = PddApp.get().token
            request.goodsId = groupId.toString()
            // TextUtils.isEmpty treats both null and "" as empty, so either becomes the scene
            // "default".
            request.scene = if (TextUtils.isEmpty(scene)) "default" else scene

            if (extMap.containsKey("sectionId"))
                request.sectionId = (extMap["sectionId"] ?: error("")).toLong()
            if (extMap.containsKey("sectionName"))
                request.sectionName = extMap["sectionName"]
            if (extMap.containsKey("zsDuoId"))
                request.zsDuoId = extMap["zsDuoId"]
            if (extMap.containsKey("extraInfo")) {
                val type = object : TypeToken<Map<String, String>>() {}.type
                request.extraInfo = Gson().fromJson(extMap["extraInfo"], type)
            }

            val body = RequestBody.create(MediaType.parse("application/json"), Gson().toJson(request))
            val etag = PddApp.get().pddId
            val httpRequest: Request = if (TzAbConstants.isNoDoubleToken) {
                Request.Builder()
                        .url(HostConfig.getInstance().generateImageUrl)
                        .post(body)
                        .build()
            } else {
                Request.Builder()
                        .url(HostConfig.getInstance().generateImageUrl)
                        .post(body)
                        .header("AccessToken", PddApp.get().token)
                        .header("etag", etag)
                        .build()
            }
            try {
                val response = ApiHttpClients.getAppClient().newCall(httpRequest).execute()
                val result = if (response.body() == null) {
                    "ERROR"
                } else {
                    response.body()!!.string()
                }

                Logger2.info(TAG, "requestQrCodeImage result :%s", result)

                val data = Gson().fromJson(result, GenerateImageResponse::class.java)
                Logger2.info(TAG, "response : %s", data)
                // A null parse result is only logged here; no error code is handled on this path.
                if (data == null) {
                    Logger2.error(TAG, "getGroupForShare fail request is: %s", request.toString())
                }
                // Success calls showQrCodeImage; any other outcome calls hideLoading.
                if (data.isSuccess && data.result != null) {
                    withContext(Dispatchers.Main) {
                        view?.showQrCodeImage(data.result)
                        Logger2.info(TAG, "UI response : %s", data.result.toString())
                    }
                } else {
                    // Any unsuccessful response, including a null result, calls hideLoading on the
                    // view.
                    withContext(Dispatchers.Main) {
                        view?.hideLoading()
                    }
                }
            } catch (e: Exception) {
                if (debugMode) ToastUtil.show(e.toString())
            }
        }
    }

    /**
     * spUrl is the short URL from the red-URL reply; the scene code, domain and URL scene match
     * those in requestRedUrlWithRoutines.
     */
    fun requestSpGoodsImageWithRoutines(goodsId: Long, extMap: Map<String, String>, spUrl: String): Job? {
        if (!ContextUtils.isContextValid(context)) return null
        return GlobalScope.launch(Dispatchers.IO) {
            val request = GenerateSpGoodsImageRequest()
            request.sceneCode = 115L
            request.domain = "url_domain"
            request.goodsId = goodsId
            request.generateUrlScene = 1
            request.spUrl = spUrl

            if (extMap.containsKey("extraInfo")) {
                val type = object : TypeToken<Map<String, String>>() {}.type
                request.extraInfo = Gson().fromJson(extMap["extraInfo"], type)
            }

            val body = RequestBody.create(MediaType.parse("application/json"), Gson().toJson(request))
            val etag = PddApp.get().pddId
            val httpRequest: Request = if (TzAbConstants.isNoDoubleToken) {
                Request.Builder()
                        .url(HostConfig.getInstance().generateSpGoodsImageUrl)
                        .post(body)
                        .build()
            } else {
                Request.Builder()
                        .url(HostConfig.getInstance().generateSpGoodsImageUrl)
                        .post(body)
                        .header("AccessToken", PddApp.get().token)
                        .header("etag", etag)
                        .build()
            }
            try {
                val response = ApiHttpClients.getAppClient().newCall(httpRequest).execute()
                val result = if (response.body() == null) {
                    "ERROR"
                } else {
                    response.body()!!.string()
                }

                Logger2.info(TAG, "requestSpGoodsImage result :%s", result)

                val data = Gson().fromJson(result, GenerateSpGoodsImageResponse::class.java)
                Logger2.info(TAG, "requestSpGoodsImage response : %s", data)

                // Success hands the image result to showSpGoodsImage, and any other outcome calls
                // hideLoading, which requestRedUrlWithRoutines waits for through join() before
                // calling showRedUrl.
                if (data.isSuccess && data.result != null) {
                    withContext(Dispatchers.Main) {
                        view?.showSpGoodsImage(data.result)
                        Logger2.info(TAG, "UI response : %s", data.result.toString())
                    }
                } else {
                    withContext(Dispatchers.Main) {
                        view?.hideLoading()
                    }
                }
            } catch (e: Exception) {
                if (debugMode) ToastUtil.show(e.toString())
            }
        }
    }

    /**
     * The request is only sent when sectionId has a value: a missing key or a null value returns
     * null with no Job and no view callback.
     */
    override fun requestQrCodeUrlWithRoutines(goodsId: Long, extMap: Map<String, String>): Job? {
        if (!ContextUtils.isContextValid(context)) return null

        //sectionId为空时 不请求该接口
        if (extMap["sectionId"] == null) return null

        val pageId = extMap["pageId"]
        // Parsed on the caller's thread before launch, so for example "34" becomes 34L, while "x"
        // throws NumberFormatException to the caller.
        val sectionId = (extMap["sectionId"] ?: error("")).toLong()
        val sectionName = extMap["sectionName"]
        val searchId = extMap["searchId"]

        return GlobalScope.launch(Dispatchers.IO) {
            val request = GenerateQrCodeUrlRequest()
            request.goodsId = goodsId.toString()

            // A key present with a null value copies null into the request, whereas an absent key
            // leaves the request's own default.
            if (extMap.containsKey("pageId"))
                request.pageId = pageId
            if (extMap.containsKey("searchId"))
                request.searchId = searchId
            // The sectionId check at the top guarantees this key is present, so sectionId is set
            // on every request that gets this far.
            if (extMap.containsKey("sectionId"))
                request.sectionId = sectionId
            if (extMap.containsKey("sectionName"))
                request.sectionName = sectionName


            val body = RequestBody.create(MediaType.parse("application/json"), Gson().toJson(request))
            val etag = PddApp.get().pddId

            val httpRequest: Request = if (TzAbConstants.isNoDoubleToken) {
                Request.Builder()
                        .url(HostConfig.getInstance().generateQrcodeUrl)
                        .post(body)
                        .build()
            } else {
                Request.Builder()
                        .url(HostConfig.getInstance().generateQrcodeUrl)
                        .post(body)
                        .header("AccessToken", PddApp.get().token)
                        .header("etag", etag)
                        .build()
            }

            try {
                val response = ApiHttpClients.getAppClient().newCall(httpRequest).execute()
                val result = if (response.body() == null) {
                    "ERROR"
                } else {
                    response.body()!!.string()
                }

                Logger2.info(TAG, "requestQrCodeUrl result :%s", result)

                val data = Gson().fromJson(result, GenerateQrCodeUrlResponse::class.java)
                Logger2.info(TAG, "requestQrCodeUrl response : %s", data)
                // Unlike the image requests, failure here calls showError rather than hideLoading.
                if (data.isSuccess && data.result != null) {
                    withContext(Dispatchers.Main) {
                        view?.showQrCodeUrl(data.result)
                        Logger2.info(TAG, "UI response : %s", data.result.toString())
                    }
                } else {
                    withContext(Dispatchers.Main) {
                        view?.showError()
                    }
                }
            } catch (e: Exception) {
                if (debugMode) ToastUtil.show(e.toString())
            }
        }
    }

    companion object {
        /**
         * Log tag used for every Logger2 call in this class.
         */
        private const val TAG = "WXSharePresenterImplV3"
    }
}
