/*
 * Stands in for Flutter's BinaryMessenger, MethodChannel and MethodCall: a call that the Dart side
 * sends reaches the handler that the channel registered, which answers through Result.
 */
package io.flutter.plugin.common

class BinaryMessenger {
  private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

  fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
    if (handler == null) handlers.remove(channel) else handlers[channel] = handler
  }

  // The Dart side's call; a channel with no handler does not implement it.
  fun send(channel: String, call: MethodCall, reply: MethodChannel.Result) =
    handlers[channel]?.onMethodCall(call, reply) ?: reply.notImplemented()
}

class MethodCall(val method: String, private val arguments: Map<String, Any>?) {
  @Suppress("UNCHECKED_CAST")
  fun <T> argument(key: String): T? = arguments?.get(key) as T?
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
