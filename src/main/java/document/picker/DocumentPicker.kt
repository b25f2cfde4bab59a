/*
 * Connects Flutter method calls to the Android document pickers and to the shared storage object.
 * A call arrives in onMethodCall, which answers at once, runs work on a worker thread through
 * runAsync, or launches a system picker and parks the Flutter result in one of three pending
 * fields. While set, those fields make overlapping picker calls fail with picker_in_progress.
 * onActivityResult clears the matching field before it answers, so a late or repeated activity
 * result finds nothing pending and is ignored. Attachments are limited to 12 MiB both when saved
 * and when read.
 */
package document.picker

import android.app.Activity
import android.content.ClipboardManager
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.DocumentsContract
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import com.torvidex.flutter_hbb.MainApplication
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.ByteArrayOutputStream
import kotlin.concurrent.thread

class DocumentPicker(private val activity: Activity) {
    /**
     * The cast requires the activity's application to be MainApplication; with any other class,
     * construction throws ClassCastException.
     */
    private val storage = (activity.application as MainApplication).getStorage()
    /**
     * Holds the waiting result and the share flag that is later passed to selectDocumentTree;
     * non-null means a tree picker is open.
     */
    private var pendingDocument: Pair<MethodChannel.Result, Boolean>? = null
    private var pendingLogDirectory: MethodChannel.Result? = null
    /**
     * Its bytes being null means the picker is reading an existing document; non-null means they
     * are to be written to a newly created one.
     */
    private var pendingAttachment: ChatRequest? = null

    /**
     * Whatever the action returns becomes the success value, and any Exception becomes a
     * document_failed error carrying its message, so callers never answer the result themselves.
     */
    private fun runAsync(result: MethodChannel.Result, action: () -> Any?) {
        // Runs the action on a worker thread and reports back on the UI thread.
        thread {
            try {
                val value = action()
                activity.runOnUiThread { result.success(value) }
            } catch (error: Exception) {
                activity.runOnUiThread { result.error("document_failed", error.message, null) }
            }
        }
    }

    /**
     * Requests read, write and persistable grants so the chosen tree can be kept. The starting
     * folder is set only on API 26 and later, where EXTRA_INITIAL_URI exists.
     */
    private fun buildTreeIntent(initialDocumentId: String) =
        Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).apply {
            addFlags(
                Intent.FLAG_GRANT_READ_URI_PERMISSION or
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                    Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
            )
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                putExtra(
                    DocumentsContract.EXTRA_INITIAL_URI,
                    DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", initialDocumentId)
                )
            }
        }

    /**
     * Returns true when the method is handled here and false so the caller can try other handlers.
     */
    fun onMethodCall(call: MethodCall, result: MethodChannel.Result): Boolean =
        when (call.method) {
            "document_workspace" -> {
                if (call.argument<Boolean>("share") == true) {
                    runAsync(result) { storage.sharedWorkspacePath() }
                } else {
                    // getExternalFilesDir returns null when shared storage is unavailable, so the
                    // internal files directory is used instead.
                    val root = activity.getExternalFilesDir(null) ?: activity.filesDir
                    result.success(root.path)
                }
                true
            }
            "document_folder" -> {
                openDocumentPicker(result, call.argument<Boolean>("share") == true)
                true
            }
            "document_require_log_folder" -> {
                checkLogDirectory(result, call.argument<Boolean>("checkOnly") == true)
                true
            }
            "chat_save_attachment" -> {
                val bytes = call.argument<ByteArray>("bytes")
                val name = call.argument<String>("name")
                // The size must lie between 1 and 12582912 bytes inclusive; an empty array or a 13
                // MiB one is rejected before any picker opens.
                if (bytes == null || name == null || name.isBlank() || bytes.size !in 1..12 * 1024 * 1024) {
                    result.error("attachment_invalid", null, null)
                } else {
                    openAttachmentPicker(result, name, bytes)
                }
                true
            }
            "chat_pick_attachment" -> {
                openAttachmentPicker(result, null, null)
                true
            }
            "chat_paste_attachment" -> {
                val manager = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                // Only the first clip item is read; a clip with no URI or a non-content URI
                // answers null rather than an error.
                val uri = manager.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.uri
                if (uri == null || uri.scheme != ContentResolver.SCHEME_CONTENT) {
                    result.success(null)
                } else {
                    runAsync(result) { readAttachment(uri) }
                }
                true
            }
            else -> false
        }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (requestCode == requestAttachment) {
            // No pending request means the picker was cancelled meanwhile; the result is consumed
            // without a reply.
            val request = pendingAttachment ?: return true
            pendingAttachment = null
            val destination = data?.data
            val bytes = request.bytes
            if (resultCode != Activity.RESULT_OK || destination == null || destination.scheme != ContentResolver.SCHEME_CONTENT) {
                // A cancelled save reports false, while a cancelled pick reports null.
                request.result.success(if (bytes != null) false else null)
            } else {
                runAsync(request.result) {
                    if (bytes == null) readAttachment(destination) else {
                        // If the resolver gives no stream, the thrown exception reaches Flutter as
                        // document_failed through runAsync; a finished write answers true.
                        activity.contentResolver.openOutputStream(destination, "w")?.use { stream ->
                            stream.write(bytes)
                        } ?: throw IllegalStateException("Unable to open the selected destination")
                        true
                    }
                }
            }
            return true
        }
        if (requestCode == requestLogDirectory) {
            val result = pendingLogDirectory ?: return true
            pendingLogDirectory = null
            val uri = data?.data
            if (resultCode != Activity.RESULT_OK || uri == null) result.success(false)
            else runAsync(result) {
                // The intent flags carry the granted permissions, with zero used when there is no
                // intent.
                storage.logs().setDirectory(uri, data?.flags ?: 0)
                true
            }
            return true
        }
        if (requestCode != requestDocument) return false
        val (result, confineToSharePath) = pendingDocument ?: return true
        pendingDocument = null
        // A cancelled or empty tree pick answers null.
        if (resultCode != Activity.RESULT_OK || data == null) result.success(null)
        else runAsync(result) {
            storage.selectDocumentTree(
                requireNotNull(data.data),
                data.flags,
                confineToSharePath
            ).toString()
        }
        return true
    }

    private fun openDocumentPicker(result: MethodChannel.Result, confineToSharePath: Boolean) {
        if (pendingDocument != null || pendingLogDirectory != null) {
            result.error("picker_in_progress", "Another document picker is already open", null)
            return
        }
        try {
            val intent = buildTreeIntent("primary:Documents")
            // The pending field is set before launching so the activity result can be matched, and
            // cleared if launching fails so later calls are not blocked.
            pendingDocument = Pair(result, confineToSharePath)
            activity.startActivityForResult(intent, requestDocument)
        } catch (error: Exception) {
            pendingDocument = null
            result.error("picker_unavailable", error.message, null)
        }
    }

    private fun openAttachmentPicker(
        result: MethodChannel.Result,
        name: String?,
        bytes: ByteArray?
    ) {
        if (pendingDocument != null || pendingLogDirectory != null || pendingAttachment != null) {
            result.error("picker_in_progress", "Another document picker is open", null)
            return
        }
        // Without a name an existing document is opened; with one a new document is created.
        val intent = if (name == null) {
            Intent(Intent.ACTION_OPEN_DOCUMENT).apply { type = "*/*" }
        } else {
            Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
                // The extension is lowercased before lookup, so "report.PDF" gives
                // application/pdf; a name with no extension or an unknown one falls back to
                // octet-stream.
                type = MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(name.substringAfterLast('.', "").lowercase())
                    ?: "application/octet-stream"
                putExtra(Intent.EXTRA_TITLE, name)
            }
        }
        // Limits the picker to documents that can be opened as streams.
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        pendingAttachment = ChatRequest(result, bytes)
        try {
            activity.startActivityForResult(intent, requestAttachment)
        } catch (error: Exception) {
            pendingAttachment = null
            result.error("picker_unavailable", error.message, null)
        }
    }

    private data class ChatRequest(
        val result: MethodChannel.Result,
        val bytes: ByteArray?
    )

    /**
     * Size is checked twice: first against the provider's reported SIZE, which allows an early
     * rejection, then while reading, which still holds when the provider omits SIZE.
     */
    private fun readAttachment(uri: Uri): Map<String, Any> {
        val resolver = activity.contentResolver
        val name = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)
            ?.use { cursor ->
                if (!cursor.moveToFirst()) return@use null
                val size = cursor.getColumnIndex(OpenableColumns.SIZE)
                if (size != -1 && !cursor.isNull(size) && cursor.getLong(size) > 12 * 1024 * 1024)
                    throw IllegalArgumentException("attachment_size")
                val column = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                if (column == -1) null else cursor.getString(column)
            }
        val input = resolver.openInputStream(uri) ?: throw IllegalStateException("Unable to open the selected document")
        val bytes = ByteArrayOutputStream()
        input.use {
            val buffer = ByteArray(32 * 1024)
            while (true) {
                val read = it.read(buffer)
                if (read < 0) break
                // The check comes before the write, so the buffer never passes the limit; at 10
                // bytes under 12 MiB, a full 32 KiB read throws.
                if (bytes.size() + read > 12 * 1024 * 1024)
                    throw IllegalArgumentException("attachment_size")
                bytes.write(buffer, 0, read)
            }
        }
        /**
         * An empty document is rejected with the same error as an oversized one.
         */
        if (bytes.size() <= 0) throw IllegalArgumentException("attachment_size")
        /**
         * For example, an unnamed image/png document becomes Adjunto.png, and one with an unknown
         * type becomes Adjunto.bin.
         */
        return mapOf(
            // Fall back to a generic name when the provider reports none.
            "name" to (name?.takeIf { !it.isBlank() }
                ?: "Adjunto." + (resolver.getType(uri)
                    ?.let(MimeTypeMap.getSingleton()::getExtensionFromMimeType)
                    ?: "bin")),
            "bytes" to bytes.toByteArray()
        )
    }

    private fun checkLogDirectory(result: MethodChannel.Result, checkOnly: Boolean) {
        if (pendingDocument != null || pendingLogDirectory != null) {
            result.error("picker_in_progress", "Another document picker is already open", null)
            return
        }
        // Set before the background check so that a second call made meanwhile gets
        // picker_in_progress.
        pendingLogDirectory = result
        thread {
            // Checking the log directory should not block the UI thread
            val value = runCatching { storage.logs().hasDirectory() }
            // The answer goes through the UI thread, where the pending fields are read and
            // written.
            activity.runOnUiThread { finishLogDirectory(result, value, checkOnly) }
        }
    }

    private fun finishLogDirectory(
        result: MethodChannel.Result,
        value: Result<Boolean>,
        checkOnly: Boolean
    ) {
        // If cancelPendingPickers ran during the check, this result has already been answered with
        // picker_closed, and the identity test prevents a second reply.
        if (pendingLogDirectory !== result) {
            return
        }
        value.exceptionOrNull()?.let {
            pendingLogDirectory = null
            result.error("log_directory_failed", it.message, null)
            return
        }
        // This cannot throw here, because a failure returned above.
        val configured = value.getOrThrow()
        // When the folder is missing and checkOnly is false, the result stays pending and is
        // answered in onActivityResult after the picker closes.
        if (configured || checkOnly) {
            pendingLogDirectory = null
            result.success(configured)
        } else openMediaPicker(result)
    }

    private fun openMediaPicker(result: MethodChannel.Result) {
        try {
            activity.startActivityForResult(
                buildTreeIntent("primary:Android/media"), requestLogDirectory
            )
        } catch (error: Exception) {
            pendingLogDirectory = null
            result.error("picker_unavailable", error.message, null)
        }
    }

    /**
     * Each waiting result gets a picker_closed error and its field is cleared, so activity results
     * that arrive later are ignored.
     */
    fun cancelPendingPickers() {
        // Report every pending picker as interrupted.
        pendingAttachment?.result?.error("picker_closed", "Attachment selection was interrupted", null)
        pendingAttachment = null
        pendingLogDirectory?.error("picker_closed", "Log directory selection was interrupted", null)
        pendingLogDirectory = null
        pendingDocument?.first?.error("picker_closed", "Document selection was interrupted", null)
        pendingDocument = null
    }

    companion object {
        // Request codes of the pickers.
        private const val requestDocument = 4251
        private const val requestLogDirectory = 4252
        private const val requestAttachment = 4253
    }
}
