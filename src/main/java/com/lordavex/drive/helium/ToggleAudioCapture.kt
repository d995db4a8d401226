package com.lordavex.drive.helium

import android.content.Context
import com.lordavex.drive.wire.AaAudioStreamer
import com.lordavex.drive.wire.AudioCaptureGrantActivity

/** Stop audio streaming if armed, otherwise ask for the audio capture grant. */
fun toggleAudioCapture(context: Context) {
    // When armed, everything is stopped; otherwise only the grant screen opens, and streaming does
    // not start here.
    if (AaAudioStreamer.armed.value) AaAudioStreamer.stopAll(context) else AudioCaptureGrantActivity.launch(context)
}
