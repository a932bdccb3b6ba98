/*
 * Stands in for Flutter's BinaryMessenger, MethodChannel and MethodCall, which no registry here
 * serves. A call sent from the Dart side through the messenger reaches the handler that the
 * channel registered under its name, and the handler answers the sender through Result.
 */
package io.flutter.plugin.common

class BinaryMessenger {
  private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

  fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
    if (handler == null) handlers.remove(channel) else handlers[channel] = handler
  }

  /**
   * The Dart side's call; with no handler on the channel, the call is not implemented.
   */
  fun send(channel: String, call: MethodCall, reply: MethodChannel.Result) {
    handlers[channel]?.onMethodCall(call, reply) ?: reply.notImplemented()
  }
}

class MethodCall(val method: String, val arguments: Any?) {
  @Suppress("UNCHECKED_CAST")
  fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
  fun interface MethodCallHandler {
    fun onMethodCall(call: MethodCall, result: Result)
  }

  interface Result {
    fun success(result: Any?)
    fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
    fun notImplemented()
  }

  fun setMethodCallHandler(handler: MethodCallHandler?) = messenger.setMessageHandler(name, handler)
}
