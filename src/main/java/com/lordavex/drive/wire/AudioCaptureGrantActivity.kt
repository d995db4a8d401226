package com.lordavex.drive.wire

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.os.Bundle

/**
 * Shows the system capture consent dialog and hands an approved result to
 * [AudioCaptureService], which arms [AaAudioStreamer] with the projection token.
 */
class AudioCaptureGrantActivity : Activity() {
    companion object {
        private const val REQ_CAPTURE = 41

        fun launch(ctx: Context) {
            ctx.startActivity(
                Intent(ctx, AudioCaptureGrantActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }
    }

    @Suppress("DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val pm = getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        if (savedInstanceState == null) startActivityForResult(pm.createScreenCaptureIntent(), REQ_CAPTURE)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQ_CAPTURE && resultCode == RESULT_OK && data != null) {
            AudioCaptureService.start(this, resultCode, data)
        }
        finish()
    }
}
