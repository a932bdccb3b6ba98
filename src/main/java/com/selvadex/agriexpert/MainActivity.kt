/*
 * The launcher activity: its Flutter engine joins the WeChat channel, and leaves it when cleaned up.
 */
package com.selvadex.agriexpert

import com.selvadex.agriexpert.wechat.WechatBridge

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

class MainActivity : FlutterActivity() {
  override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
    super.configureFlutterEngine(flutterEngine)
    WechatBridge.attach(this, flutterEngine.dartExecutor.binaryMessenger)
  }

  override fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) {
    WechatBridge.detach()
    super.cleanUpFlutterEngine(flutterEngine)
  }
}
