/*
 * Shows the system screen-capture consent dialog and passes an approved result to MirrorService as
 * the extras "code" and "data".
 */
package com.lordavex.drive.launcher

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.os.Bundle

/** Activity that shows the system screen-capture consent dialog and
 *  hands the resulting token to [MirrorService]. */
class MirrorGrant : Activity() {
    @Suppress("DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val pm = getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        // onActivityResult does not check request code 7.
        if (savedInstanceState == null) startActivityForResult(pm.createScreenCaptureIntent(), 7)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // On denial or missing data no service starts, and the activity closes in every case.
        if (resultCode == RESULT_OK && data != null)
            startForegroundService(Intent(this, MirrorService::class.java)
                .putExtra("code", resultCode).putExtra("data", data))
        finish()
    }
}
