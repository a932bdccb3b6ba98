/*
 * Connects a Flutter method channel to the WeChat SDK login flow and allows only one authorization
 * to wait at a time. "authorize" checks the app id and registers it with the SDK. It then stores a
 * random state value and the Flutter result as pending and sends an auth request. The reply comes
 * back later through handleIntent, which the SDK routes to onResp. onResp answers with the code
 * only when the returned state matches the stored one, and every other outcome goes through fail.
 * attach must run before any call, and detach ends any waiting request.
 */
package com.selvadex.agriexpert.wechat

import android.content.Context
import android.content.Intent
import android.util.Base64

import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

import java.security.MessageDigest
import java.security.SecureRandom

/**
 * A singleton, so the entry activity reaches the same pending result and state that authorize
 * stored.
 */
object WechatBridge : IWXAPIEventHandler {
  private var channel: MethodChannel? = null
  private var api: IWXAPI? = null
  /**
   * Set together with state in authorize and cleared together on every outcome, so a non-null
   * value means a login is waiting.
   */
  private var pending: MethodChannel.Result? = null
  private var state: String? = null

  fun attach(context: Context, messenger: BinaryMessenger) {
    channel = MethodChannel(messenger, "com.selvadex.agriexpert/wechat").also { ch ->
      ch.setMethodCallHandler { call, result ->
        when (call.method) {
          "cancel" -> {
            // Fails any waiting authorize call, then replies success even when nothing was
            // pending.
            fail("CANCELLED", "已取消微信授权")
            result.success(null)
          }
          "authorize" -> {
            // A second request is rejected instead of overwriting the first caller's result.
            if (pending != null) {
              result.error("BUSY", "正在等待微信授权，请稍候", null)
              return@setMethodCallHandler
            }
            val appId = call.argument<String>("appId").orEmpty()
            // A missing argument becomes an empty string and fails this check like any id not made
            // of "wx" plus 10 to 40 letters or digits.
            if (!appId.matches(Regex("^wx[a-zA-Z0-9]{10,40}$"))) {
              result.error("NOT_CONFIGURED", "微信登录暂未开通，请使用手机号登录", null)
              return@setMethodCallHandler
            }
            try {
              val wxApi = WXAPIFactory.createWXAPI(context.applicationContext, appId, true)
              // Stored before the install check, so handleIntent always uses the most recently
              // created instance.
              api = wxApi
              if (!wxApi.isWXAppInstalled) {
                result.error("NO_WECHAT", "请先安装微信，或使用手机号登录", null)
                return@setMethodCallHandler
              }
              if (!wxApi.registerApp(appId)) {
                result.error("REGISTRATION_FAILED", "微信登录暂时不可用，请使用手机号登录", null)
                return@setMethodCallHandler
              }
              // 32 random bytes encode to 43 URL-safe characters with no padding or line break.
              val nextState = ByteArray(32).also(SecureRandom()::nextBytes)
                .let { Base64.encodeToString(it, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP) }
              state = nextState
              // Set before sendReq so that a reply reaching handleIntent finds a waiting call.
              pending = result
              val req = SendAuth.Req().apply {
                scope = "snsapi_userinfo"
                this.state = nextState
              }
              if (!wxApi.sendReq(req)) {
                fail("LAUNCH_FAILED", "无法打开微信，请重试或使用手机号登录")
              }
            } catch (e: Exception) {
              // Once pending is set, the result must be answered through fail so it is also
              // cleared.
              if (pending != null) fail("SDK_ERROR", "微信登录暂时不可用，请使用手机号登录")
              else result.error("SDK_ERROR", "微信登录暂时不可用，请使用手机号登录", null)
            }
          }
          else -> result.notImplemented()
        }
      }
    }
  }

  /**
   * Returns false without calling the SDK when no login is waiting.
   */
  fun handleIntent(intent: Intent): Boolean = pending != null && api?.handleIntent(intent, this) == true

  override fun onReq(req: BaseReq?) = Unit

  override fun onResp(resp: BaseResp?) {
    if (pending == null) return
    if (resp !is SendAuth.Resp) {
      fail("INVALID_RESPONSE", "微信授权返回异常，请重新登录")
      return
    }
    if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL || resp.errCode == BaseResp.ErrCode.ERR_AUTH_DENIED) {
      fail("CANCELLED", "微信授权已取消")
      return
    }
    if (resp.errCode != BaseResp.ErrCode.ERR_OK) {
      fail("AUTH_FAILED", "微信授权未完成，请重试")
      return
    }
    // An empty stored or returned state counts as a mismatch; MessageDigest.isEqual compares in
    // constant time.
    val expected = state.orEmpty().toByteArray(Charsets.UTF_8)
    val actual = resp.state.orEmpty().toByteArray(Charsets.UTF_8)
    if (
      expected.isEmpty() || actual.isEmpty() ||
      !MessageDigest.isEqual(expected, actual)
    ) {
      fail("STATE_MISMATCH", "微信授权校验未通过，请重试")
      return
    }
    val code = resp.code.orEmpty()
    if (code.isBlank()) {
      fail("EMPTY_CODE", "未收到微信授权码，请重试")
      return
    }
    // Cleared before success is sent, so a repeated reply finds nothing pending.
    val result = pending
    pending = null
    state = null
    result?.success(mapOf("code" to code))
  }

  /**
   * If nothing is pending, it only resets state and sends nothing.
   */
  private fun fail(code: String, message: String) {
    val result = pending
    pending = null
    state = null
    result?.error(code, message, null)
  }

  /**
   * The waiting call is failed before the handler and SDK instance are released.
   */
  fun detach() {
    fail("CANCELLED", "微信授权已结束，请重试")
    channel?.setMethodCallHandler(null)
    channel = null
    api?.detach()
    api = null
  }
}
