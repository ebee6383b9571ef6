package com.mitetor.android.kt

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/**
 * Close events are held in a ViewModel, so observers survive configuration changes.
 */
class InfoDialogViewModel : ViewModel() {
    // Emits the tag of the dialog that was just closed.
    // Should receive `null` first when the emitter starts.
    val dialogClosed = MutableLiveData<String?>(null)
}
