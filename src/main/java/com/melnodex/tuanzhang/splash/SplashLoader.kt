/*
 * Fetches one splash-screen item from the server in a single synchronous request. fetchSplashInfo
 * reads the session token and sends the screen size in dp as JSON. It adds an AccessToken header
 * or leaves it out depending on TzAbConstants.isNoDoubleToken, then parses the reply with Gson.
 * Each failure is thrown as an Exception: an empty token, more than one second elapsed, no body,
 * an unsuccessful or resultless reply, or an empty list.
 */
package com.melnodex.tuanzhang.splash

import android.text.TextUtils
import androidx.fragment.app.FragmentActivity
import com.melnodex.tuanzhang.R
import com.melnodex.tuanzhang.app.PddApp
import com.melnodex.tuanzhang.base.storage.TzAbConstants
import com.melnodex.tuanzhang.clipboard.bean.QuerySplashInfoResp
import com.melnodex.tuanzhang.network.ApiHttpClients
import com.melnodex.tuanzhang.network.host.HostConfig
import com.google.gson.Gson
import com.valdanor.logger.Logger2
import com.valdanor.pinduoduo.basekit.util.ScreenUtil
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONObject

class SplashLoader {

    companion object {
        private const val TAG = "SplashPresenter"
    }

    /**
     * 加载开屏广告的数据
     */
    suspend fun fetchSplashInfo(activity: FragmentActivity): QuerySplashInfoResp.SplashInfoItem? {
        // Starts the one-second budget, which also covers building the request.
        val startTime = System.currentTimeMillis()

        val token: String = PddApp.get().token
        if (TextUtils.isEmpty(token)) {
            throw Exception("token is empty")
        }
        val req = JSONObject()
        req.put("type", 1)

        // Pixels are divided by density and truncated to get dp: for example, 1080 px at density
        // 3.0 gives a width of 360. Height also drops the navigation bar, so (2400 - 144) / 3.0
        // gives 752.
        val densityValue = ScreenUtil.getDensity()
        val width: Int = (ScreenUtil.getRealScreenWidth(activity) / densityValue).toInt()
        val height: Int =
            ((ScreenUtil.getRealScreenHeight(activity) - ScreenUtil.getNavigationBarHeight(activity)) / densityValue).toInt()
        val splashLogoHeight: Int =
            (activity.resources.getDimension(R.dimen.splash_logo_height) / densityValue).toInt()
        req.put("height", height)
        req.put("width", width)
        req.put("density", densityValue)
        req.put("trimHeight", splashLogoHeight)

        // Both branches post the same body to the same URL; only the else branch sends the token
        // as an AccessToken header.
        val request = if (TzAbConstants.isNoDoubleToken) {
            Request.Builder()
                .url(HostConfig.getInstance().apiHost + "/api/jinbaoapp/wechat_auth/special/query/pop_window_info")
                .post(
                    RequestBody.create(MediaType.parse("application/json"), req.toString())
                ).build()
        } else {
            Request.Builder()
                .url(HostConfig.getInstance().apiHost + "/api/jinbaoapp/wechat_auth/special/query/pop_window_info")
                .addHeader("AccessToken", token)
                .post(
                    RequestBody.create(MediaType.parse("application/json"), req.toString())
                ).build()
        }
        Logger2.info(TAG, "loadSplash request=" + request)

        val response = ApiHttpClients.getAppClient().newCall(request).execute()
        Logger2.info(TAG, "loadSplash response=" + response)
        // This check runs only after execute returns, so a slow reply is still waited for in full,
        // then closed and discarded.
        if ((System.currentTimeMillis() - startTime > 1000)) {
            response?.close()
            throw Exception("request over time 1s")
        }
        val responseBody = response?.body()

        if (responseBody == null) {
            throw Exception("request fail")
        }
        // string() reads and consumes the whole body, so the body can be read only once.
        val isResultStr = responseBody.string()
        val resp: QuerySplashInfoResp = Gson()
            .fromJson(isResultStr, QuerySplashInfoResp::class.java)
        Logger2.info(TAG, "loadSplash response resp=" + resp)
        if (!resp.isSuccess || !resp.hasResult()) {
            throw Exception("resp is error" + resp)
        }
        val data = resp.result
        val popWindowList: List<QuerySplashInfoResp.SplashInfoItem>? = data.popWindowList
        // Only the first item is returned; the rest are ignored.
        if (popWindowList == null || popWindowList.size <= 0) {
            throw Exception("resp is empty" + resp)
        } else {
            val item = popWindowList[0]
            Logger2.info(TAG, "loadSplash item=" + item)
            return item
        }
    }
}
