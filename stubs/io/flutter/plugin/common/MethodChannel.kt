// Stand-in for Flutter's MethodChannel (Flutter's embedding is not served by any registry here):
// a named channel on a messenger whose handler answers the Dart side's calls through a Result.
package io.flutter.plugin.common

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    /**
     * Handler exceptions reach the caller here; Flutter's channel answers them as an error.
     */
    fun setMethodCallHandler(handler: MethodCallHandler?) = messenger.setHandler(name, handler)

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }
}
