/*
 * Tests the progress dialog and its view model directly on MainActivity, with no export running.
 * Each test sets the view model's maximum, progress value, message or labels, then shows the
 * dialog through ProgressDialog.showProgress and finds it again by its fragment tag. The view
 * model is shared through the activity, so values set before or after showing reach the same
 * dialog. OK stays disabled until progress reaches the maximum or PROGRESS_FAILED, clicking it
 * clears the view model, and a second show reuses the same fragment.
 */
package com.mitetor.android.kt

import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import com.mitetor.android.MainActivity
import com.mitetor.android.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ProgressDialogTest {
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    /**
     * Labels are set when the test is constructed because showing the dialog without them throws,
     * as needsLabels checks.
     */
    private val viewModel = ViewModelProvider(activity).get(ProgressDialogViewModel::class.java)
        .apply { dialogLabels.value = ProgressDialogLabels("Title", "Working") }

    /**
     * LiveData updates and fragment transactions run on the main looper, so the tests idle it
     * after each step that depends on them.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun show(): AlertDialog {
        ProgressDialog.showProgress(activity.supportFragmentManager)
        idle()
        return (activity.supportFragmentManager.findFragmentByTag("ProgressDialog") as ProgressDialog)
            .dialog as AlertDialog
    }

    private val AlertDialog.ok get() = getButton(AlertDialog.BUTTON_POSITIVE)

    private val AlertDialog.message get() = findViewById<TextView>(android.R.id.message)!!.text.toString()

    @Test
    fun enablesOkWhenTheTaskEnds() {
        viewModel.progressMaxValue = 3
        val dialog = show()
        viewModel.progressValue.value = 2
        assertFalse(dialog.ok.isEnabled)
        assertEquals("Working", dialog.message)
        viewModel.taskCompletedMessage = "Failed"
        // PROGRESS_FAILED ends the task just as reaching the maximum does, and the dialog then
        // shows taskCompletedMessage in place of the label text.
        viewModel.progressValue.value = ProgressDialogViewModel.PROGRESS_FAILED
        assertTrue(dialog.ok.isEnabled)
        assertEquals("Failed", dialog.message)
    }

    @Test
    fun completesAResultThatCameFirst() {
        viewModel.progressMaxValue = 2
        // Progress reaches the maximum before the dialog exists; with no completed message set,
        // the dialog falls back to the import done string.
        viewModel.progressValue.value = 2
        val dialog = show()
        assertTrue(dialog.ok.isEnabled)
        assertEquals(activity.getString(R.string.import_result_done), dialog.message)
    }

    @Test
    fun okResetsTheViewModel() {
        viewModel.progressMaxValue = 1
        viewModel.progressValue.value = 1
        viewModel.taskCompletedMessage = "Done"
        val ok = show().ok
        assertTrue(ok.isEnabled)
        ok.performClick()
        idle()
        assertNull(viewModel.dialogLabels.value)
        assertNull(viewModel.progressValue.value)
        assertNull(viewModel.taskCompletedMessage)
    }

    @Test
    fun aSecondShowRefreshesTheTexts() {
        val dialog = show()
        viewModel.dialogLabels.value = ProgressDialogLabels("Title", "Next")
        // Showing again returns the same dialog and keeps a single fragment, but the dialog picks
        // up the new labels.
        assertEquals(dialog, show())
        assertEquals(1, activity.supportFragmentManager.fragments.size)
        assertEquals("Next", dialog.message)
    }

    @Test
    fun aFolderWithNoMapsDismisses() {
        val dialog = show()
        // Setting a folder name here closes the dialog once the looper runs.
        viewModel.noMapsFoundFolder.value = "maps"
        idle()
        assertFalse(dialog.isShowing)
    }

    @Test
    fun needsLabels() {
        viewModel.dialogLabels.value = null
        val error = assertThrows(IllegalStateException::class.java) { show() }
        assertEquals("Import dialog labels have not been set", error.message)
    }

    @Test
    fun infoDialogViewModelKeepsTheClosedTagAcrossRecreation() {
        val closed = ViewModelProvider(activity).get(InfoDialogViewModel::class.java).dialogClosed
        val seen = mutableListOf<String?>()
        closed.observe(activity) { seen += it }
        closed.postValue("info")
        idle()
        // The observer first receives the current value, null here, and then the posted tag.
        assertEquals(listOf(null, "info"), seen)
        // Recreation keeps the activity's view model store, so the same view model and its tag
        // survive.
        controller.recreate()
        assertEquals("info", ViewModelProvider(controller.get()).get(InfoDialogViewModel::class.java)
            .dialogClosed.value)
    }
}
