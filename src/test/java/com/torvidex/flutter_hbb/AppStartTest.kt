/*
 * Checks under Robolectric that the manifest's application is a MainApplication and that starting
 * it hands that same instance to FFI as its context.
 */
package com.torvidex.flutter_hbb

import ffi.FFI
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun manifestApplicationHandsItsContextToTheNativeCore() {
        val application = RuntimeEnvironment.getApplication()
        assertTrue(application is MainApplication)
        assertSame(application, FFI.context)
    }
}
