/*
 * Drives the whole export through MainActivity under Robolectric: tapping the button, answering
 * the folder picker and copying maps into a local folder served by LocalDocumentsProvider. It then
 * reads the progress dialog that results. The export helper stores the maps, picks the folder,
 * waits for every child job of the progress view model's scope and idles the main looper, so each
 * test sees the finished dialog. A folder that already holds a map's name makes that map's copy
 * fail, which gives the failure counts.
 */
package com.mitetor.android

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.DocumentsContract
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.mitetor.android.kt.ProgressDialogViewModel
import java.io.File
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.LocalDocumentsProvider

@RunWith(RobolectricTestRunner::class)
class MapExportTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val picked = File(activity.cacheDir, "picked").apply { mkdirs() }

    /** Taps Export maps and answers the system folder picker with [folder], or cancels it. */
    private fun pick(folder: Uri?) {
        // The content view's only child is the button that onCreate set, so child 0 is that
        // button.
        activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0).performClick()
        // Takes the intent the button launched, which is the folder picker request that
        // receiveResult answers below.
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.action)
        // A null folder means the user cancelled; RESULT_CANCELED makes the contract hand the
        // callback a null uri.
        val result = if (folder == null) Activity.RESULT_CANCELED else Activity.RESULT_OK
        shadowOf(activity).receiveResult(picker.intent, result, Intent().setData(folder))
        // Runs whatever the result queued on the main looper before the caller checks any state.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Stores [maps] in the app, exports them to the picked folder and waits for the export.
     * A map named in [blocked] fails: a folder of its name stands in the picked folder.
     */
    private fun export(maps: List<String>, blocked: List<String> = emptyList()): AlertDialog {
        // Registers the provider under the same authority the tree uri below names, so
        // DocumentFile resolves to files under picked.
        Robolectric.buildContentProvider(LocalDocumentsProvider::class.java).create("stubs.documents")
        val mapsFolder = File(activity.filesDir, "maps").apply { mkdirs() }
        maps.forEach { File(mapsFolder, it).writeText("<kml>$it</kml>") }
        // A directory with the map's name makes createNewFile in the provider leave the directory
        // in place, so opening that path for writing fails and the map's copy throws.
        blocked.forEach { File(picked, it).mkdir() }
        // The document id is the folder's path, which matches how the provider turns ids into
        // files.
        pick(DocumentsContract.buildTreeDocumentUri("stubs.documents", picked.path))
        val viewModel = ViewModelProvider(activity).get(ProgressDialogViewModel::class.java)
        // Blocks until every child job of the view model's scope finishes, so all copies are done
        // before the assertions run.
        runBlocking { viewModel.viewModelScope.coroutineContext.job.children.forEach { it.join() } }
        // Delivers to the dialog anything the finished jobs left queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle()
        return (dialogFragment() as DialogFragment).dialog as AlertDialog
    }

    private fun dialogFragment() = activity.supportFragmentManager.findFragmentByTag("ProgressDialog")

    private fun AlertDialog.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

    private val AlertDialog.okEnabled get() = getButton(AlertDialog.BUTTON_POSITIVE).isEnabled

    @Test
    fun exportsTheMapsFromMainActivity() {
        // The maps are written out of name order, and the expected map checks that both are copied
        // with their contents.
        val dialog = export(listOf("b.kml", "a.kml"))
        assertEquals(mapOf("a.kml" to "<kml>a.kml</kml>", "b.kml" to "<kml>b.kml</kml>"),
                     picked.listFiles()!!.associate { it.name to it.readText() })
        assertEquals(activity.getString(R.string.export_progress_title),
                     dialog.text(androidx.appcompat.R.id.alertTitle))
        // With both copies succeeding, the summary is formatted with the counts 2 and 0.
        assertEquals(activity.getString(R.string.export_result_summary, 2, 0),
                     dialog.text(android.R.id.message))
        // Two maps give a count label, done over total, while the fifty-map test expects a
        // percentage instead.
        assertEquals("2 / 2", dialog.text(R.id.progressLabel))
        assertTrue(dialog.okEnabled)
    }

    @Test
    fun aCancelledPickerExportsNothing() {
        pick(null)
        assertNull(dialogFragment())
    }

    @Test
    fun countsAFailedCopyAndExportsTheOthers() {
        val dialog = export(listOf("a.kml", "b.kml"), blocked = listOf("a.kml"))
        assertEquals("<kml>b.kml</kml>", File(picked, "b.kml").readText())
        assertEquals(activity.getString(R.string.export_result_summary, 1, 1),
                     dialog.text(android.R.id.message))
        assertTrue(dialog.okEnabled)
    }

    @Test
    fun reportsFailureWhenEveryCopyFails() {
        // No successful copy gives the failed message rather than a summary, whether the cause is
        // a single blocked map or an empty maps folder.
        val dialog = export(listOf("a.kml"), blocked = listOf("a.kml"))
        assertEquals(activity.getString(R.string.export_result_failed),
                     dialog.text(android.R.id.message))
        assertTrue(dialog.okEnabled)
    }

    @Test
    fun reportsFailureWithNoMaps() {
        val dialog = export(emptyList())
        assertEquals(activity.getString(R.string.export_result_failed),
                     dialog.text(android.R.id.message))
        assertTrue(dialog.okEnabled)
    }

    @Test
    fun showsAPercentageForFiftyMaps() {
        // The range 10..59 yields fifty map names.
        val dialog = export((10..59).map { "$it.kml" })
        assertEquals(50, picked.list()!!.size)
        assertEquals("100%", dialog.text(R.id.progressLabel))
    }
}
