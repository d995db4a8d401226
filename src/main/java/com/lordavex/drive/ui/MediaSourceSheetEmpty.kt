package com.lordavex.drive.ui

/** No-op callback for the media source sheet. */
internal val MediaSourceSheetEmpty: () -> Unit = {}
