/*
 * Opens the given web app's URL in WebLoginActivity, titled with its label.
 */
package com.lordavex.drive.ui

import android.content.Context

internal fun openWebLogin(context: Context, web: WebAppEntry) {
        WebLoginActivity.open(context, web.url, web.label)
    }
