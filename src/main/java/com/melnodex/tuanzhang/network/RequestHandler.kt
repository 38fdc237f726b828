/*
 * Performs blocking GET and JSON POST requests on the IO dispatcher through the app client and
 * wraps each outcome in a Resource. Both read the body as text and pass it to handleErrorCode when
 * it parses as a JSON object. On a 2xx status they return success with the body deserialized into
 * clazz, or a null payload for an empty body; otherwise they return an error with the HTTP code
 * and message. Any exception inside the try becomes an error with code -1 and the exception text.
 */
package com.melnodex.tuanzhang.network

import android.text.TextUtils
import com.melnodex.tuanzhang.network.interfaces.ErrorCodeHandler
import com.melnodex.tuanzhang.network.resource.Resource
import com.valdanor.pinduoduo.basekit.util.JsonFormatUtils
import com.valdanor.router.Router
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject

object RequestHandler {
    suspend fun <T> get(url: String, clazz: Class<T>): Resource<T> {
        return withContext(Dispatchers.IO) {
            val request: Request = Request.Builder().url(url).get().build()
            return@withContext try {
                // execute() blocks until the reply arrives, which is why both methods switch to
                // Dispatchers.IO first.
                val response: Response = ApiHttpClients.getAppClient().newCall(request).execute()
                // The body can be consumed only once, so its text is kept here and reused for both
                // error-code handling and deserialization.
                val resultStr: String? = response.body()?.string()
                if (resultStr.isNullOrEmpty() == false) {
                    // Bodies that are not a JSON object, such as plain text or an array, parse to
                    // null and skip error-code handling without failing the call.
                    val json: JSONObject? = try {
                        JSONObject(resultStr)
                    } catch (e: JSONException) {
                        null
                    }
                    json?.let {
                        handleErrorCode(json)
                    }
                }
                // Error-code handling runs before the status check, so a 2xx reply whose JSON
                // carries an error code still returns success.
                if (response.isSuccessful) {
                    if (!TextUtils.isEmpty(resultStr)) {
                        Resource.success(JsonFormatUtils.fromJson(resultStr, clazz))
                    } else {
                        Resource.success<T>(null)
                    }
                } else {
                    Resource.error(response.code(), response.message(), null)
                }
            } catch (e: Exception) {
                Resource.error(-1, e.toString(), null)
            }
        }
    }

    suspend fun <T> post(
        url: String,
        jsonObjectParams: JSONObject?,
        clazz: Class<T>
    ): Resource<T> {
        return withContext(Dispatchers.IO) {
            // A null parameter object is sent as "{}" rather than as an empty body.
            val requestBodyData = jsonObjectParams?.toString() ?: "{}"
            val requestBody: RequestBody =
                RequestBody.create(MediaType.parse("application/json"), requestBodyData)
            val request: Request = Request.Builder().url(url).post(requestBody).build()
            return@withContext try {
                val response: Response = ApiHttpClients.getAppClient().newCall(request).execute()
                val resultStr: String? = response.body()?.string()
                if (resultStr.isNullOrEmpty() == false) {
                    val json: JSONObject? = try {
                        JSONObject(resultStr)
                    } catch (e: JSONException) {
                        null
                    }
                    json?.let {
                        handleErrorCode(json)
                    }
                }
                if (response.isSuccessful) {
                    if (!TextUtils.isEmpty(resultStr)) {
                        Resource.success(JsonFormatUtils.fromJson(resultStr, clazz))
                    } else {
                        Resource.success<T>(null)
                    }
                } else {
                    Resource.error(response.code(), response.message(), null)
                }
            } catch (e: Exception) {
                Resource.error(-1, e.toString(), null)
            }
        }
    }

    /**
     * Reads error_code when that key exists, else errorCode; optInt gives 0 when the key is
     * missing or not numeric, so {"errorCode":401} yields 401 and {} yields 0. The handler is
     * looked up through Router on every call.
     */
    private fun handleErrorCode(json: JSONObject) {
        val errorCode: Int = if (json.has("error_code")) {
            json.optInt("error_code")
        } else {
            json.optInt("errorCode")
        }
        Router.build("ErrorCodeHandler").getModuleService(ErrorCodeHandler::class.java)
            .handleErrorCode(errorCode, json)
    }
}
