/*
 * Shows a single Export maps button that opens the system folder picker. When the user picks a
 * folder, it starts exporting the maps in the app's maps directory there and shows the progress
 * dialog; a cancelled pick does nothing.
 */
package com.mitetor.android

import android.os.Bundle
import android.widget.Button
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.documentfile.provider.DocumentFile
import com.mitetor.android.kt.MapExporter
import com.mitetor.android.kt.ProgressDialog
import java.io.File

/** Exports the app's maps to a folder that the user picks. */
class MainActivity : AppCompatActivity() {
    /**
     * This is a field initializer because result callbacks must be registered before the activity
     * reaches the started state.
     */
    private val pickFolder =
        registerForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
            if (uri != null) {
                MapExporter.exportMaps(this, DocumentFile.fromTreeUri(this, uri)!!,
                                       MapCatalog(File(filesDir, "maps")))
                ProgressDialog.showProgress(supportFragmentManager)
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(Button(this).apply {
            text = "Export maps"
            setOnClickListener { pickFolder.launch(null) }
        })
    }
}
