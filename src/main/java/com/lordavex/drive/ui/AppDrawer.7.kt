package com.lordavex.drive.ui

import android.graphics.Bitmap
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.core.graphics.drawable.toBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Loads an app's launcher icon off the main thread for the drawer list.
 * Returns null while loading / if the package can't be resolved.
 */
@Composable
fun rememberAppIcon(pkg: String): ImageBitmap? {
    val ctx = LocalContext.current
    // Keyed on pkg, so a new package restarts the load.
    return produceState<ImageBitmap?>(initialValue = null, pkg) {
        value = withContext(Dispatchers.IO) {
            // A package that can't be resolved throws here; it becomes null rather than crashing
            // the drawer.
            runCatching {
                val drawable = ctx.packageManager.getApplicationIcon(pkg)
                // Every icon is drawn at a fixed 96x96 pixels, whatever its source size; ARGB_8888
                // keeps transparent corners.
                val processed = drawable.toBitmap(
                    width = 96, height = 96, config = Bitmap.Config.ARGB_8888,
                )
                processed.asImageBitmap()
            }.getOrNull()
        }
    }.value
}
