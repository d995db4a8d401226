/*
 * Opens the project web page with a view intent and silently discards any exception that
 * startActivity throws.
 */
package com.lordavex.drive.ui

import android.content.Context
import android.content.Intent
import android.net.Uri

internal fun openProjectPage(context: Context) {
        runCatching {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://orbit.example/drive")))
        }
    }
