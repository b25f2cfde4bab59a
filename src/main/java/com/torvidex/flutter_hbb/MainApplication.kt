/*
 * Application subclass that logs startup, passes the application context to FFI.onAppStart, and
 * owns one DocumentStorage shared by getStorage callers and string requests.
 */
package com.torvidex.flutter_hbb

import android.app.Application
import android.util.Log
import document.picker.DocumentStorage
import ffi.FFI

class MainApplication: Application() {
    /**
     * Built on first access, then reused for every later call.
     */
    private val storageLazy = lazy { createStorage(this) }

    fun getStorage(): DocumentStorage = storageLazy.value

    override fun onCreate() {
        super.onCreate()
        Log.d("MainApplication", "App start")
        FFI.onAppStart(applicationContext)
    }

    /** Called by Rust JNI for document requests. */
    fun rustDocumentStorage(request: String): String = getStorage().handleRequest(request)

    companion object {
        fun createStorage(application: MainApplication) = DocumentStorage(application)
    }
}
