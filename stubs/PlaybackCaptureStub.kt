// Stand-in for the platform's playback capture (AudioPlaybackCaptureConfiguration routing other apps'
// audio into an AudioRecord): under Robolectric no audio policy can be registered, so a Builder given a
// capture configuration builds a plain AudioRecord with the same format, whose data comes from
// ShadowAudioRecord's source. [tone] makes that source a 1 kHz tone; [consentToken] stands in for the
// MediaProjection token the user's consent gives.
package stubs

import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.media.projection.IMediaProjection
import android.media.projection.MediaProjection
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.util.ReflectionHelpers

@Implements(AudioRecord.Builder::class)
class PlaybackCaptureStub {
    @RealObject lateinit var real: AudioRecord.Builder

    @Implementation
    protected fun buildAudioPlaybackCaptureRecord(): AudioRecord {
        val f: AudioFormat = ReflectionHelpers.getField(real, "mFormat")
        val size: Int = ReflectionHelpers.getField(real, "mBufferSizeInBytes")
        return AudioRecord(MediaRecorder.AudioSource.DEFAULT, f.sampleRate, f.channelMask, f.encoding, size)
    }

    companion object {
        fun consentToken(ctx: Context): MediaProjection {
            val impl = java.lang.reflect.Proxy.newProxyInstance(
                IMediaProjection::class.java.classLoader, arrayOf(IMediaProjection::class.java),
            ) { _, m, _ -> if (m.returnType == java.lang.Boolean.TYPE) true else if (m.returnType == Integer.TYPE) 0 else null }
            return MediaProjection(ctx, impl as IMediaProjection)
        }

        /** 16-bit little-endian 1 kHz tone at 48 kHz, paced like a real recorder (blocking reads). */
        fun tone() = ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            var n = 0L
            override fun readInByteArray(a: ByteArray, off: Int, len: Int, blocking: Boolean): Int {
                var i = off
                while (i + 1 < off + len) {
                    val s = (8000 * Math.sin(2 * Math.PI * 1000 * (n++ / 2) / 48000.0)).toInt()
                    a[i] = s.toByte(); a[i + 1] = (s shr 8).toByte(); i += 2
                }
                Thread.sleep(len / 192L)
                return len
            }
        })
    }
}
