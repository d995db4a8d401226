package com.lordavex.drive.ui

/** No-op default callback for the media card. */
internal val MediaCardEmpty: () -> Unit = {}
