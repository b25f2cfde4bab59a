// Stand-in for the native core's JNI bridge (the native library is not built here): it only keeps
// the context it is handed at start, through which the core would call back into the app.
package ffi

import android.content.Context

object FFI {
    var context: Context? = null
        private set

    fun onAppStart(context: Context) {
        this.context = context
    }
}
