// Stand-in for Flutter's engine (a whole host runtime, not rebuilt here): it runs no Dart code and
// only holds the executor whose messenger carries the method channels.
package io.flutter.embedding.engine

import io.flutter.embedding.engine.dart.DartExecutor

/**
 * Takes no Context, unlike Flutter's, whose constructors require one.
 */
class FlutterEngine {
    val dartExecutor = DartExecutor()
}
