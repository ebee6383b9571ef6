// Stand-in for the system's documents provider, which Robolectric lacks behind a folder picked with
// OpenDocumentTree: a plain ContentProvider that serves local files through the documents contract,
// with only what DocumentFile.fromTreeUri and FileUtil call on it. A document's id is its path.
// The tests register it; the app's manifest does not.
package stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import android.database.MatrixCursor
import java.io.File

class LocalDocumentsProvider : ContentProvider() {
    override fun onCreate() = true

    private fun fileOf(uri: Uri) = File(DocumentsContract.getDocumentId(uri))

    override fun query(uri: Uri, projection: Array<String>?, selection: String?,
                       selectionArgs: Array<String>?, sortOrder: String?): MatrixCursor {
        val file = fileOf(uri)
        val mimeType = if (file.isDirectory) Document.MIME_TYPE_DIR else "application/octet-stream"
        return MatrixCursor(projection).apply {
            if (file.exists()) addRow(projection!!.map { if (it == Document.COLUMN_MIME_TYPE) mimeType else null })
        }
    }

    /** Answers DocumentsContract.createDocument: creates the file and returns its uri. */
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle {
        check(method == "android:createDocument") { "Unsupported method $method" }
        val parent = extras!!.getParcelable<Uri>(DocumentsContract.EXTRA_URI)!!
        val file = File(fileOf(parent), extras.getString(Document.COLUMN_DISPLAY_NAME)!!)
        file.createNewFile()
        return Bundle().apply {
            putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.buildDocumentUriUsingTree(parent, file.path))
        }
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(fileOf(uri), ParcelFileDescriptor.parseMode(mode))

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?,
                        selectionArgs: Array<String>?) = 0
}
