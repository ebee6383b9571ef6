package com.mitetor.android.kml

import java.io.File

/** A stored map, read from its KML [file]. */
class KmlInfo(val file: File)

class KmlFolder(val kmlInfo: KmlInfo)
