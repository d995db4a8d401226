/*
 * Opens WebLoginActivity with the URL and label of catalog entry i.
 */
package com.lordavex.drive.helium

import android.content.Context
import com.lordavex.drive.ui.WebAppEntry
import com.lordavex.drive.ui.WebLoginActivity

internal suspend fun Context.openCatalogEntry(i: Int) {
    val e = WebAppEntry.CATALOG[i]
    WebLoginActivity.open(this, e.url, e.label)
}
