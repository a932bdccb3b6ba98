/*
 * Receives the intents WeChat sends back, hands each one to WechatBridge, then finishes without
 * showing any UI.
 */
package com.selvadex.agriexpert.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import com.selvadex.agriexpert.wechat.WechatBridge

class WXEntryActivity : Activity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    WechatBridge.handleIntent(intent)
    finish()
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // Keeps getIntent matching the newest delivery.
    setIntent(intent)
    WechatBridge.handleIntent(intent)
    finish()
  }
}
