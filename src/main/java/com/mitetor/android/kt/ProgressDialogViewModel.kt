package com.mitetor.android.kt

import androidx.annotation.MainThread
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class ProgressDialogViewModel : ViewModel() {
  /** Maximum value of the progress bar.  */
  @set:MainThread var progressMaxValue: Int = 0

  // True to show progress value as percentage
  @set:MainThread var showPercentage: Boolean = false

  /** Message to show when task is completed.  */
  @set:MainThread var taskCompletedMessage: String? = null

  /** Labels for the dialog.  */
  val dialogLabels = MutableLiveData<ProgressDialogLabels?>(null)

  /** Notifies when the progress value gets updated.  */
  val progressValue = MutableLiveData<Int?>(null)

  /** Notifies if folder without any maps is encountered.  */
  val noMapsFoundFolder = MutableLiveData<String?>(null)

  @MainThread
  fun reset() {
    showPercentage = false
    progressMaxValue = 0
    // postValue defers these updates, so observers see null only after the current main-thread
    // work ends, while the plain fields are cleared at once.
    progressValue.postValue(null)
    taskCompletedMessage = null
    dialogLabels.postValue(null)
    noMapsFoundFolder.postValue(null)
  }

  companion object {
    // Error code indicating that the task has failed.
    const val PROGRESS_FAILED: Int = -1
  }
}
