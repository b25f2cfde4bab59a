/*
 * Drives MainActivity through the "document_picker" channel the way the Dart side would and checks
 * each method's answer. send posts a call and hands back its Answer at once. picker() takes the
 * intent the activity launched for a result, and choose() feeds the user's answer back through
 * onActivityResult. waitFor idles the main looper until an answer arrives. Documents serves the
 * files those answers point to, and setUp registers it together with the MIME types the tests rely
 * on.
 */
package com.torvidex.flutter_hbb

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity.IntentForResult
import org.robolectric.shadows.ShadowEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * JUnit makes a new instance per test, so each test gets a fresh activity whose setup() has
     * already run onCreate and with it configureFlutterEngine.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()

    /** Another app's documents: the URI's path names a file in the cache, its query the name and type. */
    class Documents : ContentProvider() {
        override fun onCreate() = true
        // Names the cache file by the URI's last path segment, as document() writes it.
        private fun file(uri: Uri) = File(context!!.cacheDir, uri.lastPathSegment!!)
        // One row: the "name" parameter, null when absent, and the file's length, which is 0 for a
        // file never written.
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE))
                .apply { addRow(arrayOf<Any?>(uri.getQueryParameter("name"), file(uri).length())) }
        // Null when the URI has no "type" parameter.
        override fun getType(uri: Uri) = uri.getQueryParameter("type")
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode))
        // Writes reach this provider only through openFile, so these do nothing.
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    }

    /**
     * Keeps the last reply; errors fold into "error:<code>" with the message kept apart, and
     * answered tells success(null) from no reply yet.
     */
    private class Answer : MethodChannel.Result {
        var answered = false
        var outcome: Any? = null
        var message: String? = null
        override fun success(result: Any?) { outcome = result; answered = true }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            outcome = "error:$errorCode"; message = errorMessage; answered = true
        }
        override fun notImplemented() { outcome = "notImplemented"; answered = true }
    }

    @Before
    fun setUp() {
        // As on a device, the public folders lie on the primary volume.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath())
        // Same authority that document() builds into its URIs.
        Robolectric.setupContentProvider(Documents::class.java, "test.documents")
        // pdf serves saveAttachment, which expects application/pdf for "Report.PDF"; png serves
        // the nameless pick that becomes "Adjunto.png".
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf")
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png")
    }

    // Idles the main looper, where the worker threads answer, until the condition holds.
    private fun waitFor(condition: () -> Boolean) {
        // Gives up after five seconds by failing the assertion below with "timed out".
        val end = System.currentTimeMillis() + 5000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(5)
        }
    }

    /**
     * Returns as soon as the call is posted; the Answer may fill in later, which lets a test open
     * a picker and then act on it.
     */
    private fun send(method: String, vararg arguments: Pair<String, Any>) = Answer().also {
        activity.flutterEngine.dartExecutor.binaryMessenger
            .send("document_picker", MethodCall(method, mapOf(*arguments)), it)
    }

    private fun call(method: String, vararg arguments: Pair<String, Any>) =
        send(method, *arguments).also { answer -> waitFor { answer.answered } }

    private fun picker(): IntentForResult {
        var started: IntentForResult? = null
        // nextStartedActivityForResult hands out each launched intent once, so each picker()
        // returns the next launch and waits for one if none is pending.
        waitFor { shadowOf(activity).nextStartedActivityForResult.also { started = it } != null }
        return started!!
    }

    // Answers the picker as the user would; no data means cancelled.
    private fun choose(picker: IntentForResult, answer: Answer, chosen: Uri?) {
        val data = chosen?.let {
            // Read and write grants, as a picker gives them, which persisting a tree needs.
            Intent().setData(it).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        }
        shadowOf(activity).receiveResult(picker.intent, if (data == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, data)
        waitFor { answer.answered }
    }

    private fun tree(id: String) = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", id)

    private fun initialUri(picker: IntentForResult) =
        picker.intent.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri::class.java)

    /**
     * Bytes, when given, go into the cache file; a missing name or type stays off the URI, so the
     * provider returns null for it.
     */
    private fun document(file: String, bytes: ByteArray? = null, name: String? = null, type: String? = null): Uri {
        bytes?.let { File(activity.cacheDir, file).writeBytes(it) }
        return Uri.Builder().scheme("content").authority("test.documents").path(file).apply {
            name?.let { appendQueryParameter("name", it) }
            type?.let { appendQueryParameter("type", it) }
        }.build()
    }

    private fun assertAttachment(name: String, bytes: ByteArray, outcome: Any?) {
        assertEquals(name, (outcome as Map<*, *>)["name"])
        assertArrayEquals(bytes, outcome["bytes"] as ByteArray)
    }

    @Test
    fun documentWorkspace() {
        // Without "share" the workspace is the app's external files folder, with it the public
        // Documents folder.
        assertEquals(activity.getExternalFilesDir(null)!!.path, call("document_workspace").outcome)
        assertEquals(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).path,
            call("document_workspace", "share" to true).outcome
        )
    }

    @Test
    fun documentFolder() {
        val chosen = send("document_folder")
        val picker = picker()
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.action)
        // The picker opens at the Documents folder of the primary volume, given as a document URI
        // rather than a tree.
        assertEquals(DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:Documents"), initialUri(picker))
        // A second folder call while one picker is open is refused at once.
        assertEquals("error:picker_in_progress", call("document_folder").outcome)
        choose(picker, chosen, tree("primary:Documents/Work"))
        // The answer is the chosen tree resolved to its path.
        assertEquals(File(Environment.getExternalStorageDirectory(), "Documents/Work").path, chosen.outcome)
        assertTrue(activity.contentResolver.persistedUriPermissions.any { it.uri == tree("primary:Documents/Work") })

        // With "share" set, a tree outside Documents, such as Download, comes back as
        // document_failed.
        val outside = send("document_folder", "share" to true)
        choose(picker(), outside, tree("primary:Download"))
        assertEquals("error:document_failed", outside.outcome)

        val cancelled = send("document_folder")
        choose(picker(), cancelled, null)
        // A cancelled folder pick answers null.
        assertNull(cancelled.outcome)
    }

    @Test
    fun requireLogFolder() {
        // checkOnly answers at once without a picker, false while no log tree is held.
        assertEquals(false, call("document_require_log_folder", "checkOnly" to true).outcome)
        val cancelled = send("document_require_log_folder")
        val picker = picker()
        assertEquals(DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:Android/media"), initialUri(picker))
        choose(picker, cancelled, null)
        // Cancelling the log picker answers false, not null as document_folder does.
        assertEquals(false, cancelled.outcome)

        val chosen = send("document_require_log_folder")
        choose(picker(), chosen, tree("primary:Android/media/logs"))
        assertEquals(true, chosen.outcome)
        assertEquals(true, call("document_require_log_folder", "checkOnly" to true).outcome)
    }

    @Test
    fun saveAttachment() {
        // A blank name or empty bytes are refused before any picker opens.
        assertEquals("error:attachment_invalid", call("chat_save_attachment", "name" to " ", "bytes" to byteArrayOf(1)).outcome)
        assertEquals("error:attachment_invalid", call("chat_save_attachment", "name" to "a.pdf", "bytes" to ByteArray(0)).outcome)

        val saved = send("chat_save_attachment", "name" to "Report.PDF", "bytes" to byteArrayOf(1, 2, 3))
        val picker = picker()
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.action)
        // The type comes from the name's extension, whatever its case, and the name becomes the
        // suggested title.
        assertEquals("application/pdf", picker.intent.type)
        assertEquals("Report.PDF", picker.intent.getStringExtra(Intent.EXTRA_TITLE))
        choose(picker, saved, document("out"))
        assertEquals(true, saved.outcome)
        // The bytes arrive in the cache file through Documents.openFile.
        assertArrayEquals(byteArrayOf(1, 2, 3), File(activity.cacheDir, "out").readBytes())

        val cancelled = send("chat_save_attachment", "name" to "a.pdf", "bytes" to byteArrayOf(1))
        choose(picker(), cancelled, null)
        assertEquals(false, cancelled.outcome)
    }

    @Test
    fun pickAttachment() {
        val named = send("chat_pick_attachment")
        val picker = picker()
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        choose(picker, named, document("notes", byteArrayOf(7), "notes.txt"))
        assertAttachment("notes.txt", byteArrayOf(7), named.outcome)

        val nameless = send("chat_pick_attachment")
        choose(picker(), nameless, document("shot", byteArrayOf(8), type = "image/png"))
        // With no display name, the attachment is named "Adjunto" plus the extension of its type.
        assertAttachment("Adjunto.png", byteArrayOf(8), nameless.outcome)

        val oversized = send("chat_pick_attachment")
        // 12 * 1024 * 1024 + 1 = 12,582,913 bytes, one over 12 MiB, fails with the message
        // attachment_size.
        choose(picker(), oversized, document("big", ByteArray(12 * 1024 * 1024 + 1), "big.bin"))
        assertEquals("error:document_failed", oversized.outcome)
        assertEquals("attachment_size", oversized.message)

        val cancelled = send("chat_pick_attachment")
        choose(picker(), cancelled, null)
        // A cancelled pick still gets a reply, success with null.
        assertTrue(cancelled.answered)
        assertNull(cancelled.outcome)
    }

    @Test
    fun pasteAttachment() {
        assertNull(call("chat_paste_attachment").outcome)
        val clipboard = activity.getSystemService(ClipboardManager::class.java)
        // The clip holds a raw content URI, read through Documents like a picked file.
        clipboard!!.setPrimaryClip(ClipData.newRawUri("", document("clip", byteArrayOf(5), "clip.bin")))
        assertAttachment("clip.bin", byteArrayOf(5), call("chat_paste_attachment").outcome)
    }

    @Test
    fun unknownMethodIsNotImplemented() {
        // A method the picker does not claim answers notImplemented through MainActivity's
        // handler.
        assertEquals("notImplemented", call("document_delete").outcome)
    }

    @Test
    fun closingTheActivityAnswersTheOpenPicker() {
        val pending = send("chat_pick_attachment")
        picker()
        // Destroying the activity while a picker is open answers the call with picker_closed.
        controller.pause().stop().destroy()
        assertEquals("error:picker_closed", pending.outcome)
    }
}
