package com.lordavex.drive.ui

import android.content.Context
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.core.graphics.drawable.toBitmap

/** Best-effort app icon load; null if the package has no loadable icon. */
private suspend fun loadAppIcon(context: Context, pkg: String): ImageBitmap? = try {
    // Icons are rasterised at 96x96 pixels, and any Throwable, not only a missing package, yields
    // null.
    context.packageManager.getApplicationIcon(pkg).toBitmap(96, 96).asImageBitmap()
} catch (_: Throwable) { null }
