// Stand-in for Flutter's DartExecutor (Flutter's embedding is not served by any registry here):
// it only holds the messenger through which the Dart side and the platform talk.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger

/**
 * Needs no FlutterJNI or AssetManager, unlike Flutter's constructor.
 */
class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}
