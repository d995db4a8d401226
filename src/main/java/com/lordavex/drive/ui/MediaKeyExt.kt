package com.lordavex.drive.ui

import android.content.Context

/** [mediaKey] as called on a context. */
internal fun Context.mediaKey(code: Int) = mediaKey(this, code)
