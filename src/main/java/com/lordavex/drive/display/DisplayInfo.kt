package com.lordavex.drive.display

/** A snapshot of one display + its role. */
data class DisplayInfo(val displayId: Int, val role: DisplayRole, val name: String)
