/*
 * Stands in for Flutter's FlutterEngine: its Dart side sends method calls through
 * dartExecutor.binaryMessenger.
 */
package io.flutter.embedding.engine

import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine {
  val dartExecutor = DartExecutor()

  class DartExecutor {
    val binaryMessenger = BinaryMessenger()
  }
}
