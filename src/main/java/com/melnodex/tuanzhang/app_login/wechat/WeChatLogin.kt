/*
 * Signs the user in through WeChat and then reads account state from the backend.
 * requestWeChatAuthCode suspends until the WeChat SDK answers an auth request. extractWeChatCode
 * turns the resulting (errCode, code) pair into a code or an exception. createToken posts that
 * code to the login URL and resumes with uid, uin, access_token and acid. The remaining calls
 * share the same host config and app HTTP client, and the suspendCoroutine blocks run their
 * blocking execute() on the caller's thread.
 */
package com.melnodex.tuanzhang.app_login.wechat

import android.content.Context
import android.content.pm.PackageManager
import android.util.Pair
import com.melnodex.tuanzhang.app.PddApp
import com.melnodex.tuanzhang.base.MonitorHelper
import com.melnodex.tuanzhang.base.UserAccountInfo
import com.melnodex.tuanzhang.base.entity.ProtocolDetail
import com.melnodex.tuanzhang.base.entity.UserInfo
import com.melnodex.tuanzhang.base.entity.UserInfoResp
import com.melnodex.tuanzhang.base.listener.IntPairListener
import com.melnodex.tuanzhang.base.track.AppEventTracker
import com.melnodex.tuanzhang.base.wechat.WeChatOpenApiClient
import com.melnodex.tuanzhang.base.wechat.WeChatOpenApiClientEntryActivity
import com.melnodex.tuanzhang.network.ApiHttpClients
import com.melnodex.tuanzhang.network.RequestHandler
import com.melnodex.tuanzhang.network.host.HostConfig
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.valdanor.logger.Logger2
import com.valdanor.melnodex.app_popup.invite.InviteCodeManager
import com.valdanor.pinduoduo.appcontext.AppContext
import com.melnodex.tuanzhang.util.Md5Utils
import com.valdanor.pinduoduo.basekit.util.JsonFormatUtils
import java.io.IOException
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONException
import org.json.JSONObject

object WeChatLogin {

  /**
   * Holds one continuation, which can be resumed only once, so a second onResp on the same
   * instance throws IllegalStateException.
   */
  private class WeChatAuthCallback(private val continuation: Continuation<Pair<Int, String>>) :
    WeChatOpenApiClient.ResponseCallback<BaseResp> {

    override fun onResp(resp: BaseResp) {
      // The cast assumes only auth responses reach this callback; any other BaseResp subtype
      // throws ClassCastException.
      handleAuthResponse(resp as SendAuth.Resp)
    }

    fun handleAuthResponse(resp: SendAuth.Resp) {
      // Failures also resume normally, leaving the decision to extractWeChatCode; only the monitor
      // counter below separates non-OK results.
      continuation.resume(Pair(resp.errCode, resp.code))
      Logger2.info(TAG, "errCode: " + resp.errCode + ", code: " + resp.code)
      if (resp.errCode != BaseResp.ErrCode.ERR_OK) {
        MonitorHelper.monitorInc(100342L, 2L)
      }
    }
  }

  /**
   * No timeout is set, so if the WeChat app never calls back, this coroutine stays suspended.
   */
  suspend fun requestWeChatAuthCode(): Pair<Int, String> = suspendCoroutine { continuation ->
    WeChatOpenApiClient.getInstance().reregister(AppContext.getApplication())
    val req = SendAuth.Req().apply {
      scope = "snsapi_userinfo"
    }
    WeChatOpenApiClient.getInstance().sendRequest(req, WeChatAuthCallback(continuation))
  }

  /**
   * A null pair is reported with error 0 in the message, while any non-OK errCode is reported as
   * itself.
   */
  fun extractWeChatCode(pair: Pair<Int, String>?): String {
    if (pair != null && pair.first == BaseResp.ErrCode.ERR_OK) {
      return pair.second
    }
    throw Exception("getWeChatCode Error:" + (if (pair == null) 0 else pair.first))
  }

  suspend fun createToken(code: String): UserAccountInfo = suspendCoroutine {
    MonitorHelper.monitorInc(100343L, 1L)
    AppEventTracker.trackUserTrace(AppContext.getApplication())
    val requestJson = JSONObject().apply {
      put("app_id", HostConfig.getInstance().appId)
      put("code", code)
      val packageName = WeChatOpenApiClientEntryActivity.sourcePackageName
      if (packageName != null) {
        val application = AppContext.getApplication()
        // Yields "<package>:<md5>:<label>", or "<package>:" when the signature or label lookup
        // failed.
        put("source_application", packageName + ":" + buildSourceApplication(application, packageName))
      }
    }
    val body = RequestBody.create(MediaType.parse("application/json"), requestJson.toString())
    val request = Request.Builder()
      .url(HostConfig.getInstance().loginUrl)
      .post(body)
      .build()
    val response = ApiHttpClients.getAppClient().newCall(request).execute()
    if (!response.isSuccessful) {
      MonitorHelper.monitorInc(100343L, 3L)
    }
    // The "ERROR" fallback is not JSON, so a missing body makes JSONObject below throw
    // JSONException out of createToken instead of resuming.
    val string = response.body()?.string() ?: "ERROR"
    Logger2.info(TAG, "createToken req: %s", requestJson.toString())
    // The response carries the access token, so only its outcome is logged
    Logger2.info(TAG, "createToken res success: %s", response.isSuccessful)
    val accountInfo = UserAccountInfo()
    val resJson = JSONObject(string)
    if (resJson.has("error_code")) {
      // Error 43021 surfaces to the caller as SecurityException and every other error_code as
      // IllegalAccessException, so callers can tell the two apart by type.
      if (resJson.getInt("error_code") == 43021) {
        it.resumeWithException(SecurityException())
      } else {
        it.resumeWithException(IllegalAccessException())
      }
      // Resuming does not end the block, so this counter still runs after resumeWithException.
      MonitorHelper.monitorInc(100343L, 3L)
    } else {
      // All four keys are required; any missing one throws JSONException out of the call.
      accountInfo.uid = resJson.getLong("uid")
      accountInfo.uin = resJson.getString("uin")
      accountInfo.token = resJson.getString("access_token")
      accountInfo.acid = resJson.getString("acid")
      it.resume(accountInfo)
    }
  }

  suspend fun checkLoginValid(): Boolean = suspendCoroutine {
    val body = RequestBody.create(MediaType.parse("application/json"), "{}")
    val request = Request.Builder()
      .url(HostConfig.getInstance().signProtocolUrl)
      .post(body)
      .build()
    val response = ApiHttpClients.getAppClient().newCall(request).execute()
    val string = response.body()?.string() ?: "ERROR"
    Logger2.info(TAG, "response.body().string() = $string")
    Logger2.info(TAG, "success = " + response.isSuccessful)
    // Only a Boolean true counts, because get returns the raw value; a string "true" or the number
    // 1 compares unequal and yields false.
    val valid = JSONObject(string).let { json ->
      json.has("result") && json.get("result") == true
    }
    if (valid) {
      it.resume(true)
    }
    else {
      it.resume(false)
    }
  }

  suspend fun fetchUserInfo(): UserInfo? {
    val url = "${HostConfig.getInstance().apiHost}/api/jinbao/user/info"
    val json = JSONObject().apply {
      val inviteCode = InviteCodeManager.getInstance().getStoredInviteCode()
      // An empty or null stored invite code sends "{}".
      if (!inviteCode.isNullOrEmpty()) {
        put("inviteCode", inviteCode)
      }
    }
    val resp = RequestHandler.post(url, json, UserInfoResp::class.java).data
    // Null when either the response data or its result is absent.
    return resp?.result
  }

  @Throws(IOException::class, JSONException::class)
  suspend fun fetchProtocols(): List<ProtocolDetail>? = suspendCoroutine {
    val body = RequestBody.create(MediaType.parse("application/json"), "{}")
    val request = Request.Builder()
      .url(HostConfig.getInstance().captainProtocolsUrl)
      .post(body)
      .build()
    val response = ApiHttpClients.getAppClient().newCall(request).execute()
    val string = response.body()?.string() ?: "ERROR"
    if (response.isSuccessful) {
      Logger2.info(TAG, "getProtocols.result = $string")
      val json = JSONObject(string)
      val captainProtocolDetailList = json.getJSONObject("result").getJSONArray("captainProtocolDetailList")
      val list: List<ProtocolDetail> = JsonFormatUtils.fromJsonList(captainProtocolDetailList.toString(), ProtocolDetail::class.java)
      it.resume(list)
    }
    else {
      it.resume(null)
    }
    // Runs after resume, so it logs for both outcomes.
    Logger2.info(TAG, "success = " + response.isSuccessful + ", resp = " + response.toString())
  }

  fun refreshUserRole(listener: IntPairListener?) {
    // GlobalScope ties this work to no screen's lifetime, and a null info does nothing.
    GlobalScope.launch(Dispatchers.Main) {
      val info = fetchUserInfo()
      if (info != null) {
        val role = info.userRole
        val currentRole = PddApp.get().currentUserRole
        if (role != currentRole) {
          // The new info is saved before the listener gets (old role, new role), and it is called
          // only when the roles differ.
          UserAccountInfo.saveUserInfo(info)
          listener?.onChanged(currentRole, role)
        }
      }
    }
  }

  // Builds "<md5 of the signature>:<app label>" for the given package, or "" on failure
  private fun buildSourceApplication(context: Context, packageName: String): String {
    try {
      val packageManager = context.packageManager
      val packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
      val signs = packageInfo.signatures
      // Only the first signature is used; an empty or null array throws and falls to the catch,
      // giving "".
      val signCode = signs[0].toCharsString()
      return Md5Utils.md5(signCode.lowercase(Locale.getDefault())) + ":" + packageInfo.applicationInfo.loadLabel(
        packageManager
      )
        .toString()
    } catch (ignored: Exception) {
    }
    return ""
  }

  private const val TAG = "WeChatLoginV2"
}
