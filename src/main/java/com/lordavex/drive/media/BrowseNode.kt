package com.lordavex.drive.media

import android.graphics.Bitmap

/**
 * Browse node. `browsable` → the row is a folder; `playable` → leaf item.
 * `art` is an optional cover image, null when absent.
 */
data class BrowseNode(
    val id: String,
    val title: String,
    val subtitle: String,
    val browsable: Boolean,
    val playable: Boolean,
    val art: Bitmap? = null,
)
