/*
 * Copies a stored map file byte for byte into a folder reached through the storage access
 * framework. It throws IOException when the folder cannot create the document or when the document
 * cannot be opened for writing.
 */
package com.mitetor.android

import android.content.ContentResolver
import androidx.documentfile.provider.DocumentFile
import java.io.File
import java.io.IOException

object FileUtil {
    /** Writes a copy of [mapFile] into [folder] under the map file's own name. */
    @JvmStatic
    @Throws(IOException::class)
    fun exportMap(mapFile: File, folder: DocumentFile, contentResolver: ContentResolver) {
        val copy = folder.createFile("application/octet-stream", mapFile.name)
            ?: throw IOException("Cannot create ${mapFile.name}")
        val output = contentResolver.openOutputStream(copy.uri)
            ?: throw IOException("Cannot write ${copy.uri}")
        // Both streams are closed even if the copy throws partway through.
        output.use { mapFile.inputStream().use { input -> input.copyTo(it) } }
    }
}
