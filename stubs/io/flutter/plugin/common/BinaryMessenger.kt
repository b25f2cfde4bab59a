// Stand-in for Flutter's BinaryMessenger (Flutter's embedding is not served by any registry here):
// it keeps each channel's handler and delivers the Dart side's calls to it, without byte encoding.
package io.flutter.plugin.common

/**
 * A concrete class here; Flutter's BinaryMessenger is an interface carrying ByteBuffer messages.
 */
class BinaryMessenger {
    private val handlers = mutableMapOf<String, MethodChannel.MethodCallHandler>()

    fun setHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    /** Delivers a call as the Dart side would; a channel with no handler answers notImplemented. */
    fun send(channel: String, call: MethodCall, reply: MethodChannel.Result) {
        handlers[channel]?.onMethodCall(call, reply) ?: reply.notImplemented()
    }
}
