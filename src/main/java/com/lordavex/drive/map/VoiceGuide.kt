package com.lordavex.drive.map

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import com.lordavex.drive.media.IncomingMsg

// Turn-by-turn spoken guidance via the on-device TextToSpeech engine, played as navigation
// guidance with ducking audio focus. Announces a turn early (with distance) and again at the last
// moment.
class VoiceGuide(ctx: Context) {
  private val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
  private val attrs = AudioAttributes.Builder()
    .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE) // gets car-audio focus + ducking
    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
    .build()
  private val focus = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
    .setAudioAttributes(attrs)
    .build()

  private var ready = false
  private var lastIdx = -1
  private var lastStage = -1

  private val tts: TextToSpeech = TextToSpeech(ctx) { status ->
    ready = (status == TextToSpeech.SUCCESS)
  }.apply {
    setAudioAttributes(attrs)
    setOnUtteranceProgressListener(object : UtteranceProgressListener() {
      override fun onStart(id: String?) {}
      // Focus is released when the utterance ends or fails, so ducked audio comes back.
      override fun onDone(id: String?) { am.abandonAudioFocusRequest(focus) }
      @Deprecated("api") override fun onError(id: String?) { am.abandonAudioFocusRequest(focus) }
    })
  }

  // Speak an arbitrary line. No-op when disabled.
  fun say(text: String, enabled: Boolean) {
    if (!enabled || !ready) return
    am.requestAudioFocus(focus)
    // QUEUE_FLUSH cuts off any utterance already playing.
    tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "amni_say_" + text.hashCode())
  }

  // Read an incoming message aloud, as the message banner's reply button asks.
  fun onMessage(msg: IncomingMsg) = say("Message from ${msg.sender}. ${msg.text}", true)

  // Speak the current cue if enabled and this turn+stage hasn't been spoken yet. Stages: 1 = the
  // "soon" heads-up with distance, 2 = "now" with just the phrase.
  fun maybeSpeak(cue: TurnGuidance.Cue?, enabled: Boolean) {
    if (cue == null || !enabled || !ready) return
    val stage = TurnGuidance.stageFor(cue.distM)
    // Each stage is spoken at most once per step, and falling back to a lower stage on the same
    // step stays silent. A new step speaks whatever stage it starts in, including 0.
    if (cue.idx == lastIdx && stage <= lastStage) return
    lastIdx = cue.idx
    lastStage = stage
    val text = if (stage == 2)
      TurnGuidance.phrase(cue.step.type, cue.step.modifier, cue.step.name)
    else cue.spoken
    am.requestAudioFocus(focus)
    tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "amni_nav_${cue.idx}_$stage")
  }

  /**
   * Call this for a new route, since its step indexes start again from 0 and would otherwise match
   * the old lastIdx.
   */
  fun reset() { lastIdx = -1; lastStage = -1 }

  fun shutdown() {
    runCatching { tts.shutdown() }
    runCatching { am.abandonAudioFocusRequest(focus) }
  }
}
