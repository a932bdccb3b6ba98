/*
 * Drives the WeChat login flow under Robolectric through the channel, answering as the Dart side
 * would. installWechat registers a package carrying the signature the SDK expects, login starts an
 * authorize call and rebuilds the request from the next started activity's extras, and reply
 * delivers a SendAuth response through WXEntryActivity. installWechat must come before login,
 * because without it authorize answers NO_WECHAT.
 */
package com.selvadex.agriexpert

import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.os.Bundle

import com.selvadex.agriexpert.wxapi.WXEntryActivity
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.modelbase.BaseResp.ErrCode
import com.tencent.mm.opensdk.modelmsg.SendAuth

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

private const val APP_ID = "wx1234567890abcdef"

@RunWith(RobolectricTestRunner::class)
class WechatTest {
  /**
   * JUnit makes a new instance for each test, so each test gets a fresh MainActivity that has
   * already joined the channel.
   */
  private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
  private val activity = controller.get()
  private val app = RuntimeEnvironment.getApplication()

  @After
  fun stop() {
    // Some tests destroy the activity themselves, and this check keeps it from being destroyed a
    // second time.
    if (!activity.isDestroyed) controller.destroy()
  }

  // Stands in for the WeChat app, with the signature that the SDK checks.
  private fun installWechat() = shadowOf(app.packageManager).installPackage(PackageInfo().apply {
    packageName = "com.tencent.mm"
    // The signature is read by reflection from the SDK's private static field, so the installed
    // package passes the SDK's check.
    signatures = arrayOf(Signature(Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm")
      .getDeclaredField("WX_APP_SIGNATURE").apply { isAccessible = true }.get(null) as String))
  })

  // A waiting login's answer, and the request that WeChat received.
  private fun login() = send(activity, "authorize", APP_ID) to SendAuth.Req(shadowOf(app).nextStartedActivity.extras)

  // WeChat's reply, built with the SDK's classes.
  private fun reply(errCode: Int, code: String, state: String) {
    val resp = SendAuth.Resp().also { it.errCode = errCode; it.code = code; it.state = state }
    MMessageActV2.send(app, MMessageActV2.Args().apply {
      targetPkgName = app.packageName
      targetClassName = WXEntryActivity::class.java.name
      bundle = Bundle().also(resp::toBundle).apply { putString("wx_token_key", "com.tencent.mm.openapi.token") }
      content = "weixin://sendresp?appid=$APP_ID"
    })
    // MMessageActV2.send only records the started intent, so WXEntryActivity is built from that
    // intent to receive the reply.
    Robolectric.buildActivity(WXEntryActivity::class.java, shadowOf(app).nextStartedActivity).setup()
  }

  @Test
  fun startJoinsChannelAndDetachCancels() {
    assertEquals(R.style.LaunchTheme, app.packageManager.getActivityInfo(activity.componentName, 0).theme)
    installWechat()
    val answer = login().first
    // Destroying runs cleanUpFlutterEngine and so WechatBridge.detach, which must cancel the
    // waiting login and drop the handler.
    controller.destroy()
    assertEquals("CANCELLED", answer.code)
    assertEquals("not implemented", send(activity, "cancel").code)
  }

  @Test
  fun authorizeChecksAppIdAndWechatThenSendsOneRequest() {
    // Null, empty and "wx123" are each rejected before WeChat is looked for.
    for (appId in listOf(null, "", "wx123")) assertEquals("NOT_CONFIGURED", send(activity, "authorize", appId).code)
    assertEquals("NO_WECHAT", send(activity, "authorize", APP_ID).code)
    installWechat()
    val (answer, req) = login()
    assertEquals("snsapi_userinfo", req.scope)
    // The state is 43 characters from the URL-safe alphabet.
    assertTrue(req.state.matches(Regex("[A-Za-z0-9_-]{43}")))
    // A second authorize while one waits is refused, and the first stays unanswered.
    assertEquals("BUSY", send(activity, "authorize", APP_ID).code)
    assertEquals(null, answer.code)
  }

  @Test
  fun replyAnswersWaitingLogin() {
    installWechat()
    // Each row is one whole login: WeChat's errCode and code, then the answer code expected; the
    // STATE_MISMATCH row replies with the state "other".
    for ((errCode, code, expected) in listOf(
      Triple(ErrCode.ERR_OK, "c1", "success"),
      Triple(ErrCode.ERR_USER_CANCEL, "c1", "CANCELLED"),
      Triple(ErrCode.ERR_SENT_FAILED, "c1", "AUTH_FAILED"),
      Triple(ErrCode.ERR_OK, "", "EMPTY_CODE"),
      Triple(ErrCode.ERR_OK, "c1", "STATE_MISMATCH"),
    )) {
      val (answer, req) = login()
      reply(errCode, code, if (expected == "STATE_MISMATCH") "other" else req.state)
      // With nothing waiting, a repeated reply is ignored.
      reply(ErrCode.ERR_USER_CANCEL, "", req.state)
      assertEquals(expected, answer.code)
      // On success the result is a map holding only the code.
      if (expected == "success") assertEquals("{code=c1}", answer.text)
    }
  }

  @Test
  fun cancelEndsLoginAndUnknownIsNotImplemented() {
    installWechat()
    val answer = login().first
    val cancel = send(activity, "cancel")
    // cancel answers the waiting login CANCELLED and itself succeeds with a null result, which
    // text shows as "null".
    assertEquals("CANCELLED" to "success null", answer.code to "${cancel.code} ${cancel.text}")
    assertEquals("not implemented", send(activity, "foo").code)
  }
}
