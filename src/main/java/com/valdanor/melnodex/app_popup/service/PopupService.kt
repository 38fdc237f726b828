/*
 * Requests popup data from the popup endpoint on the IO dispatcher and returns the network layer's
 * Resource wrapper around the parsed PopupWindowResp.
 */
package com.valdanor.melnodex.app_popup.service

import android.text.TextUtils
import com.melnodex.tuanzhang.network.RequestHandler
import com.melnodex.tuanzhang.network.host.HostConfig
import com.melnodex.tuanzhang.network.resource.Resource
import com.valdanor.melnodex.app_popup.entity.PopupWindowResp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class PopupService {

    suspend fun getPopupInfo(inviteCode: String?): Resource<PopupWindowResp> {
        return withContext(Dispatchers.IO) {
            val apiHost = HostConfig.getInstance().apiHost
            val url = "$apiHost/api/jinbao/h5_auth/app/pop_window"
            val params = HashMap<String, Any?>()
            // inviteCode is sent only when it is non-null and non-empty, while sceneCodes is
            // always sent as the list 0, 1.
            if (!TextUtils.isEmpty(inviteCode)) {
                params["inviteCode"] = inviteCode
            }
            params["sceneCodes"] = listOf(0, 1)
            val requestData = JSONObject(params)
            RequestHandler.post(url, requestData, PopupWindowResp::class.java)
        }
    }
}
