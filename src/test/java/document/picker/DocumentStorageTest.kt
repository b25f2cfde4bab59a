/*
 * Checks DocumentStorage through the application's own instance and its rustDocumentStorage entry,
 * which these tests expect to answer request words as handleRequest does. Each test first places
 * the public folders on the primary volume, so "primary:Documents/..." trees fall inside the
 * shared workspace. The cases cover answers before and after a choice, the refusals, and how the
 * log tree depends on its persisted permission.
 */
package document.picker

import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import com.torvidex.flutter_hbb.MainApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DocumentStorageTest {
    private val application = RuntimeEnvironment.getApplication() as MainApplication
    private val storage = application.getStorage()
    /**
     * The grant a tree picker gives.
     */
    private val readWrite = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION

    private fun tree(documentId: String, authority: String = "com.android.externalstorage.documents") =
        DocumentsContract.buildTreeDocumentUri(authority, documentId)

    private fun external(path: String) = File(Environment.getExternalStorageDirectory(), path).path

    // As on a device, the public folders lie on the primary volume.
    @Before
    fun publicFoldersOnPrimaryVolume() =
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath())

    @Test
    fun answersEachRequestBeforeAndAfterATreeIsChosen() {
        val workspace = application.rustDocumentStorage("shared_workspace")
        assertEquals(external(Environment.DIRECTORY_DOCUMENTS), workspace)
        // Asking for the workspace also creates it.
        assertTrue(File(workspace).isDirectory)
        // Nothing chosen yet, so both answer an empty string.
        assertEquals("", application.rustDocumentStorage("document_tree"))
        assertEquals("", application.rustDocumentStorage("log_directory"))

        assertEquals(File(workspace, "Work"), storage.selectDocumentTree(tree("primary:Documents/Work"), readWrite, true))
        // setDirectory checks no workspace, so a tree on another volume is kept.
        storage.logs().setDirectory(tree("1234-ABCD:Logs"), readWrite)
        assertEquals(external("Documents/Work"), application.rustDocumentStorage("document_tree"))
        // Volume "1234-ABCD" resolves under /storage.
        assertEquals("/storage/1234-ABCD/Logs", application.rustDocumentStorage("log_directory"))

        // An unknown word throws, naming the word in its message.
        val error = assertThrows(IllegalArgumentException::class.java) { application.rustDocumentStorage("cache") }
        assertTrue(error.message!!.contains("cache"))
    }

    @Test
    fun refusesTreesOutsideTheWorkspaceOrOfAnotherProvider() {
        assertThrows(IllegalArgumentException::class.java) {
            storage.selectDocumentTree(tree("primary:Download"), readWrite, true)
        }
        assertThrows(IllegalArgumentException::class.java) {
            // Another provider is refused even with confinement off.
            storage.selectDocumentTree(tree("raw:/sdcard", "com.android.providers.downloads.documents"), readWrite, false)
        }
        // Neither refusal stored a tree.
        assertEquals("", application.rustDocumentStorage("document_tree"))
        // Without confinement the same Download tree is accepted.
        assertEquals(File(external("Download")), storage.selectDocumentTree(tree("primary:Download"), readWrite, false))
    }

    @Test
    fun logDirectoryCountsWhileItsWritePermissionIsHeld() {
        val logs = storage.logs()
        val uri: Uri = tree("primary:Android/media/logs")
        assertFalse(logs.hasDirectory())
        // The extra activity flag is masked off by remember before the permission is taken.
        logs.setDirectory(uri, readWrite or Intent.FLAG_ACTIVITY_NEW_TASK)
        assertTrue(logs.hasDirectory())
        // Releasing the permission makes hasDirectory false, although the URI stays stored.
        application.contentResolver.releasePersistableUriPermission(uri, readWrite)
        assertFalse(logs.hasDirectory())
    }
}
