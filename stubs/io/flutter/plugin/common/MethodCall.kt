// Stand-in for Flutter's MethodCall (Flutter's embedding is not served by any registry here):
// a method name and its arguments, with only the members that the project calls.
package io.flutter.plugin.common

/**
 * argument gives null for arguments that are not a map, where Flutter's throws ClassCastException.
 */
class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?) {
    /** Reads one value of the arguments map; null when absent or when the arguments are no map. */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}
