package com.mitetor.android.kt

import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.MainThread
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.activityViewModels
import com.mitetor.android.R

/**
 * A dialog for showing the progress of a task that takes some seconds to handle. The dialog
 * displays the status of the task asynchronously.
 */
class ProgressDialog : DialogFragment() {
  private val viewModel: ProgressDialogViewModel by activityViewModels()

  private lateinit var progressBar: ProgressBar
  private lateinit var progressValueLabel: TextView

  private var title: String = NOT_SET
  private var message: String = NOT_SET

  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
    // updateLabels in onStart copies the labels into the dialog.
    checkNotNull(viewModel.dialogLabels.value) { "Import dialog labels have not been set" }

    // The dialog can only close through OK, which also clears the shared view model.
    isCancelable = false
    val view: View = layoutInflater.inflate(R.layout.progressdialog, null)
    progressBar = view.findViewById<ProgressBar>(R.id.progressBar)!!
    progressValueLabel = view.findViewById<TextView>(R.id.progressLabel)!!
    return AlertDialog.Builder(requireContext())
        .setTitle(title)
        .setMessage(message)
        .setView(view)
        .setPositiveButton(getString(android.R.string.ok)) { _, _ -> viewModel.reset() }
        .create()
  }

  override fun onStart() {
    super.onStart()

    updateLabels()
    // Max is floored at 1 so an unset max of 0 never acts as a completed range; the same floor in
    // progressUpdated keeps the percentage division from dividing by zero.
    progressBar.max = viewModel.progressMaxValue.coerceAtLeast(1)
    val value = viewModel.progressValue.value ?: 0
    progressBar.progress = value
    viewModel.progressValue.observe(this) { progressUpdated(it) }
    viewModel.noMapsFoundFolder.observe(this) {
      // A found folder with no maps dismisses this dialog, leaving that case for the caller to
      // report.
      if (it != null) dismiss()
    }
    // A stored value equal to the max or to PROGRESS_FAILED means the result came before this
    // dialog started, so no further update will arrive to enable OK.
    if (value in setOf(progressBar.max, ProgressDialogViewModel.PROGRESS_FAILED)) {
      // If import result has already been reported, treat it as completed
      processCompleted()
    } else {
      // Disable "OK" button until we are done
      (dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = false
    }
  }

  private fun updateLabels() {
    val labels = viewModel.dialogLabels.value
    if (labels != null) {
      title = labels.title
      message = viewModel.taskCompletedMessage ?: labels.message
      (dialog as AlertDialog?)?.let {
        it.setTitle(title)
        it.setMessage(message)
      }
    }
  }

  @MainThread
  internal fun progressUpdated(progressValue: Int?) {
    if (progressValue == null) return
    val maxValue: Int = viewModel.progressMaxValue.coerceAtLeast(1)

    val valueText =
      if (viewModel.showPercentage) {
        // Integer percentage truncates, e.g. 7 of 9 shows "77%".
        val percentage = progressValue * 100 / maxValue
        "$percentage%"
      } else {
        "$progressValue / $maxValue"
      }
    progressBar.max = maxValue
    progressBar.progress = progressValue
    progressValueLabel.text = valueText
    // PROGRESS_FAILED is -1, so a failure also ends the task and enables OK, with the bar left at
    // its minimum.
    if (progressValue in setOf(maxValue, ProgressDialogViewModel.PROGRESS_FAILED)) {
      // Wrap up
      processCompleted()
    }
  }

  /** Sets OK button enabled and sets message to "done" text.  */
  private fun processCompleted() {
    val dialog: AlertDialog = dialog as AlertDialog
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = true
    val doneText =
      viewModel.taskCompletedMessage
        ?: resources.getString(R.string.import_result_done)
    dialog.setMessage(doneText)
  }

  companion object {
    private const val NOT_SET = "???"
    private const val TAG = "ProgressDialog"

    /**
     * Shows the progress dialog for given fragment manager.
     *
     * @param fragmentManager to which the dialog is shown.
     */
    @JvmStatic
    fun showProgress(fragmentManager: FragmentManager) {
      val dialog =
        fragmentManager.findFragmentByTag(TAG) as ProgressDialog? ?: ProgressDialog()
      // An existing dialog only refreshes its texts, so a second call never stacks another copy.
      if (dialog.isAdded) {
        dialog.updateLabels()
      } else {
        dialog.show(fragmentManager, TAG)
      }
    }
  }
}
