package com.lordavex.drive.voice

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.util.Log
import androidx.core.content.ContextCompat

/**
 * Push-to-talk speech search on the phone's speech service. One session at a time: a new
 * [listen] replaces the running one. Status texts that start with "Listening", "Hearing" or
 * "Processing" mean the session is still going; any other status is a final message.
 */
object VoiceSearch {
    private const val TAG = "Amni.Voice"
    private var recognizer: SpeechRecognizer? = null

    fun hasMicPermission(ctx: Context): Boolean =
        ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

    /** True when a speech recognition service is installed. */
    fun available(ctx: Context): Boolean = SpeechRecognizer.isRecognitionAvailable(ctx)

    /**
     * Listens once. [onStatus] gets the progress texts; [onResult] is called once with the best
     * transcript, or null when nothing was understood, the microphone is not allowed or no
     * speech service exists.
     */
    fun listen(ctx: Context, onStatus: (String) -> Unit, onResult: (String?) -> Unit) {
        if (!hasMicPermission(ctx)) { onStatus("Microphone permission needed"); onResult(null); return }
        if (!available(ctx)) { onStatus("No speech service on this phone"); onResult(null); return }
        stop()
        val sr = runCatching { SpeechRecognizer.createSpeechRecognizer(ctx.applicationContext) }
            .getOrElse { Log.w(TAG, "create failed ${it.message}"); onStatus("Voice unavailable"); onResult(null); return }
        recognizer = sr
        // Only the first end (result or error) of this session is reported.
        var done = false
        fun finish(status: String?, text: String?) {
            if (done) return
            done = true
            if (recognizer === sr) { recognizer = null; runCatching { sr.destroy() } }
            if (status != null) onStatus(status)
            onResult(text)
        }
        sr.setRecognitionListener(object : RecognitionListener {
            override fun onReadyForSpeech(params: Bundle?) { if (!done) onStatus("Listening…") }
            override fun onBeginningOfSpeech() {}
            override fun onRmsChanged(rmsdB: Float) {}
            override fun onBufferReceived(buffer: ByteArray?) {}
            override fun onEndOfSpeech() { if (!done) onStatus("Processing…") }
            override fun onPartialResults(partialResults: Bundle?) {
                val p = best(partialResults) ?: return
                if (!done) onStatus("Hearing “$p”")
            }
            override fun onResults(results: Bundle?) {
                val text = best(results)
                finish(if (text == null) "Didn't catch that" else null, text)
            }
            override fun onError(error: Int) {
                Log.i(TAG, "recognizer error $error")
                finish(
                    when (error) {
                        SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> "Microphone permission needed"
                        SpeechRecognizer.ERROR_NETWORK, SpeechRecognizer.ERROR_NETWORK_TIMEOUT,
                        SpeechRecognizer.ERROR_SERVER -> "Voice needs a connection"
                        SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> "Voice busy, try again"
                        else -> "Didn't catch that"
                    },
                    null,
                )
            }
            override fun onEvent(eventType: Int, params: Bundle?) {}
        })
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
            .putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5)
            .putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, ctx.packageName)
        runCatching { sr.startListening(intent) }
            .onFailure { Log.w(TAG, "start failed ${it.message}"); finish("Voice unavailable", null) }
    }

    /** Ends the running session without reporting a result. */
    fun stop() {
        val sr = recognizer ?: return
        recognizer = null
        runCatching { sr.cancel() }
        runCatching { sr.destroy() }
    }

    /** The best non-blank transcript: the recognizer lists them best first. */
    private fun best(b: Bundle?): String? =
        b?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
            ?.firstOrNull { !it.isNullOrBlank() }?.trim()
}
