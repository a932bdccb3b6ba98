/*
 * Stands in for Flutter's FlutterActivity: it configures an engine when created and cleans it up
 * when destroyed.
 */
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle

import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
  lateinit var flutterEngine: FlutterEngine
    private set

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    flutterEngine = FlutterEngine().also(::configureFlutterEngine)
  }

  open fun configureFlutterEngine(flutterEngine: FlutterEngine) = Unit

  open fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) = Unit

  override fun onDestroy() {
    cleanUpFlutterEngine(flutterEngine)
    super.onDestroy()
  }
}
