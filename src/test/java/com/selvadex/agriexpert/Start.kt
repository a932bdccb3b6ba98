/*
 * The README's start: launches MainActivity, sends -Dmethod (and -DappId) as the Dart side does.
 */
package com.selvadex.agriexpert

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Holds the last answer a call got: code is "success", "not implemented" or the error code, and
 * text is the result or message as a string; code stays null until something answers.
 */
class Answer : MethodChannel.Result {
  var code: String? = null
  var text = ""

  override fun success(result: Any?) { code = "success"; text = "$result" }
  override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { code = errorCode; text = "$errorMessage" }
  override fun notImplemented() { code = "not implemented" }
}

/**
 * Sends a call on the WeChat channel the way the Dart side does; a non-null appId becomes the only
 * argument, and a null one sends no argument map.
 */
fun send(activity: MainActivity, method: String, appId: String? = null) = Answer().also {
  activity.flutterEngine.dartExecutor.binaryMessenger
    .send("com.selvadex.agriexpert/wechat", MethodCall(method, appId?.let { id -> mapOf("appId" to id) }), it)
}

@RunWith(RobolectricTestRunner::class)
class Start {
  @Test
  fun start() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    // method defaults to "authorize"; the printed line is code then text, so "null " means nothing
    // answered.
    send(activity, System.getProperty("method", "authorize"), System.getProperty("appId")).run { println("$code $text") }
  }
}
