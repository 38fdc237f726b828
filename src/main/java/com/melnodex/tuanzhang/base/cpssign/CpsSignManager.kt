/*
 * Fetches launch parameters with a POST to the API host and keeps the returned sign in memory.
 * getCpsSign only reads that cache, so it returns null until an updateCpsSign call has stored a
 * result.
 */
package com.melnodex.tuanzhang.base.cpssign

import com.melnodex.tuanzhang.base.cpssign.entity.CpsSign
import com.melnodex.tuanzhang.base.cpssign.entity.CpsSignResp
import com.melnodex.tuanzhang.network.RequestHandler
import com.melnodex.tuanzhang.network.host.HostConfig
import com.melnodex.tuanzhang.network.resource.ResultStatus

object CpsSignManager {
    private var cachedSign: CpsSign? = null

    fun getCpsSign(): CpsSign? {
        return this.cachedSign
    }

    suspend fun updateCpsSign() {
        val requestUrl = HostConfig.getInstance().getApiHost() + "/api/jinbao/utils/get_mp_launch_parameters"
        val response = RequestHandler.post(requestUrl, null, CpsSignResp::class.java)

        if (response.status == ResultStatus.SUCCESS) {
            val resultData = response.data

            // A successful response with no data or no result resets the cache to null, while a
            // non-success status keeps the previous value.
            cachedSign = resultData?.result
        }
    }
}
