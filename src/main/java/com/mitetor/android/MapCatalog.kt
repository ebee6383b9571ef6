package com.mitetor.android

import com.mitetor.android.kml.KmlFolder
import com.mitetor.android.kml.KmlInfo
import java.io.File

/** The app's stored maps: the map files in [mapsFolder]. */
class MapCatalog(private val mapsFolder: File) {
    val allMapsSortedByName: List<KmlFolder>
        get() = mapsFolder.listFiles().orEmpty().filter { it.isFile }.sortedBy { it.name }
            .map { KmlFolder(KmlInfo(it)) }
}
