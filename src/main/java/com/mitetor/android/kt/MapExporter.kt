/*
 * Copies every catalogued map file into a chosen document folder on a background IO coroutine,
 * reporting progress through a ProgressDialogViewModel scoped to the activity. The static entry
 * point builds a short-lived instance that takes the resources and content resolver from the
 * activity, then starts the export. Updates reach the shared view model in order: preparing
 * labels, a count-and-size summary, a per-file index, the completion message, then a final value
 * that is either the file count or PROGRESS_FAILED.
 */
package com.mitetor.android.kt

import android.content.ContentResolver
import android.content.res.Resources
import android.util.Log
import androidx.activity.viewModels
import androidx.documentfile.provider.DocumentFile
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.viewModelScope
import com.mitetor.android.FileUtil
import com.mitetor.android.MapCatalog
import com.mitetor.android.R
import com.mitetor.android.kml.KmlFolder
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Helper class to export map files to a storage folder. */
class MapExporter private constructor(activity: FragmentActivity) {
    /**
     * Obtained from the activity's view model store, so the progress dialog observing that store
     * sees the same labels and progress.
     */
    private val progressViewModel: ProgressDialogViewModel by activity.viewModels()
    private val resources: Resources = activity.resources
    private val contentResolver: ContentResolver = activity.contentResolver
    /**
     * The coroutine is tied to the view model rather than to this helper, so it keeps running
     * after the helper is no longer referenced.
     */
    private val taskScope: CoroutineScope = progressViewModel.viewModelScope

    private fun exportMaps(folder: DocumentFile, maps: Collection<KmlFolder>) {
        progressViewModel.dialogLabels.postValue(ProgressDialogLabels(
            resources.getString(R.string.export_progress_title),
            resources.getString(R.string.export_progress_preparing)
        ))
        // Every update inside uses postValue rather than setValue because this block runs off the
        // main thread.
        taskScope.launch(Dispatchers.IO) {
            val mapFiles = maps.map { it.kmlInfo.file }
            // With no maps or a non-directory target, the export fails at once.
            if (mapFiles.isNotEmpty() && folder.isDirectory) {
                // The message divides this by 1_000_000, e.g. 2_500_000 bytes shows as 2.5.
                val totalSizeBytes: Double = mapFiles.sumOf { it.length() }.toDouble()
                progressViewModel.dialogLabels.postValue(ProgressDialogLabels(
                    resources.getString(R.string.export_progress_title),
                    resources.getString(R.string.export_progress_message,
                                        mapFiles.size, totalSizeBytes / 1_000_000.0)
                ))
                // The percentage appears only from 50 files up; for example, 49 files show no
                // percentage.
                progressViewModel.showPercentage = (mapFiles.size >= 50)
                progressViewModel.progressMaxValue = mapFiles.size
                progressViewModel.progressValue.postValue(0)
                var errors = 0
                // The index is posted before each file is attempted, so the bar goes from 0 up to
                // size minus one during the loop.
                mapFiles.forEachIndexed { i, mapFile ->
                    progressViewModel.progressValue.postValue(i)
                    try {
                        FileUtil.exportMap(mapFile, folder, contentResolver)
                    } catch (e: IOException) {
                        Log.e(LOG_TAG, "Failed to export ${mapFile.name}: ${e.message}")
                        // A failed file is logged and counted, and the remaining files are still
                        // attempted.
                        ++errors
                    }
                }
                val succeeded = mapFiles.size - errors
                // With 10 files and 3 errors, the summary reports 7 and 3; with 10 errors, the
                // failed message is used instead.
                progressViewModel.taskCompletedMessage =
                    if (errors == mapFiles.size) {
                        resources.getString(R.string.export_result_failed)
                    } else {
                        resources.getString(R.string.export_result_summary, succeeded, errors)
                    }
                Log.i(LOG_TAG, "Export complete. Succeeded: $succeeded, failed: $errors")
                // Final progress value: PROGRESS_FAILED if all exports failed, else the full count.
                progressViewModel.progressValue.postValue(
                    if (succeeded == 0) ProgressDialogViewModel.PROGRESS_FAILED else mapFiles.size)
            } else {
                progressViewModel.taskCompletedMessage =
                    resources.getString(R.string.export_result_failed)
                progressViewModel.progressValue.postValue(ProgressDialogViewModel.PROGRESS_FAILED)
            }
        }
    }

    companion object {
        private const val LOG_TAG = "MapExporter"

        /**
         * The maps are exported, and counted toward progress, in name order.
         */
        @JvmStatic
        fun exportMaps(activity: FragmentActivity, folder: DocumentFile,
                       mapCatalog: MapCatalog
        ) {
            val mapExporter = MapExporter(activity)
            mapExporter.exportMaps(folder, mapCatalog.allMapsSortedByName)
        }
    }
}
