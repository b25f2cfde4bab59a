/*
 * Connects the "document_picker" channel to a DocumentPicker, which gets the first say everywhere:
 * calls it does not claim answer notImplemented, activity results it does not claim go to the
 * superclass, and pending pickers are cancelled in onDestroy before the activity is torn down.
 */
package com.torvidex.flutter_hbb

import android.content.Intent
import document.picker.DocumentPicker
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

class MainActivity: FlutterActivity() {
    /**
     * Set in configureFlutterEngine; the other overrides read it, so they rely on that having run
     * first.
     */
    private lateinit var documentPicker: DocumentPicker

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        documentPicker = DocumentPicker(this)
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "document_picker").setMethodCallHandler { call, result ->
            if (!documentPicker.onMethodCall(call, result)) result.notImplemented()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (!documentPicker.onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onDestroy() {
        documentPicker.cancelPendingPickers()
        super.onDestroy()
    }
}
