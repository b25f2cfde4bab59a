/*
 * Resolves Storage Access Framework trees of the external-storage provider to folders and
 * remembers two of them, the document tree and the log tree. Each is kept as a URI string in
 * private SharedPreferences, backed by a persisted URI permission. selectDocumentTree and
 * LogStorage.setDirectory write through remember; handleRequest and hasDirectory read the stored
 * URI back through rememberedTree. Every path comes from treeFolder, which accepts only that
 * provider, so a stored tree is resolved anew each time it is asked for.
 */
package document.picker

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import java.io.File

class DocumentStorage(private val application: Application) {
    private val preferences = application.getSharedPreferences("document_storage", Context.MODE_PRIVATE)

    /**
     * The public Documents folder, where the tree picker opens. It is created when missing, and a
     * folder that can't be created throws.
     */
    fun sharedWorkspacePath(): String {
        val folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)
        if (!folder.isDirectory && !folder.mkdirs()) {
            throw IllegalStateException("Unable to create ${folder.path}")
        }
        return folder.path
    }

    fun selectDocumentTree(uri: Uri, flags: Int, confineToSharePath: Boolean): File {
        val folder = treeFolder(uri)
        // Canonical files are compared so that ".." or links can't slip out, and startsWith
        // matches whole path components: "primary:Documents/Work" passes under Documents, while
        // "primary:Download" throws.
        if (confineToSharePath && !folder.canonicalFile.startsWith(File(sharedWorkspacePath()).canonicalFile)) {
            throw IllegalArgumentException("The folder is outside the shared workspace")
        }
        // Reached only after both checks, so a refused tree leaves the earlier choice stored.
        remember(treeKey, uri, flags)
        return folder
    }

    /**
     * A new LogStorage on each call; it holds no state of its own and works on this object's
     * preferences.
     */
    fun logs() = LogStorage()

    inner class LogStorage {
        fun setDirectory(uri: Uri, persistFlags: Int) = remember(logKey, uri, persistFlags)

        // The tree counts only while the app still holds a persisted write permission on it.
        fun hasDirectory(): Boolean {
            val uri = rememberedTree(logKey) ?: return false
            return application.contentResolver.persistedUriPermissions.any {
                it.uri == uri && it.isWritePermission
            }
        }
    }

    /**
     * Answers the native core's request, a single word, with a folder path. A tree that was not
     * chosen yet answers "".
     */
    fun handleRequest(request: String): String =
        when (request) {
            "shared_workspace" -> sharedWorkspacePath()
            "document_tree" -> rememberedFolder(treeKey)
            "log_directory" -> rememberedFolder(logKey)
            else -> throw IllegalArgumentException("Unknown document request: $request")
        }

    private fun remember(key: String, uri: Uri, flags: Int) {
        // Only the read and write bits can be persisted.
        application.contentResolver.takePersistableUriPermission(
            uri,
            flags and (Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        )
        // Stored only after the permission was taken, so a take that throws leaves the key
        // unchanged.
        preferences.edit().putString(key, uri.toString()).apply()
    }

    private fun rememberedTree(key: String) = preferences.getString(key, null)?.let(Uri::parse)

    private fun rememberedFolder(key: String) = rememberedTree(key)?.let { treeFolder(it).path } ?: ""

    /**
     * Resolves a tree of the external-storage provider, whose document id is "volume:relative/path",
     * to its folder. The primary volume is the external storage directory, another is /storage/volume.
     */
    private fun treeFolder(uri: Uri): File {
        if (uri.authority != externalStorageAuthority) {
            throw IllegalArgumentException("Unsupported document provider: ${uri.authority}")
        }
        // Splits at the first colon only: "1234-ABCD:Logs" gives ("1234-ABCD", "Logs"), while an
        // id with nothing after its colon, or with no colon, gives an empty path.
        val (volume, path) = DocumentsContract.getTreeDocumentId(uri).split(':', limit = 2).let {
            it[0] to it.getOrElse(1) { "" }
        }
        // So "1234-ABCD:Logs" resolves to /storage/1234-ABCD/Logs.
        val root = if (volume == "primary") Environment.getExternalStorageDirectory() else File("/storage", volume)
        // An empty path stands for the volume root itself.
        return if (path.isEmpty()) root else File(root, path)
    }

    companion object {
        private const val externalStorageAuthority = "com.android.externalstorage.documents"
        private const val treeKey = "document_tree"
        private const val logKey = "log_tree"
    }
}
