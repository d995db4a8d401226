package com.lordavex.drive.ui

/** No-op default callback taking a web app entry. */
internal val MediaSourceSheetIgnore: (WebAppEntry) -> Unit = {}
