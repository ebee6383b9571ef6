package com.mitetor.android.kt

/**
 * Texts displayed in the import dialog.
 *
 * @param title text used as the title of the dialog.
 * @param message text shown in the dialog describing the task.
 */
data class ProgressDialogLabels(val title: String, val message: String)
