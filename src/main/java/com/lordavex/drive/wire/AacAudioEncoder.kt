package com.lordavex.drive.wire

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat

/**
 * AAC-LC encoder for the car's audio channel, on MediaCodec. Each PCM S16LE buffer pushed in is
 * encoded; [onConfig] gets the AudioSpecificConfig once (from the codec, or built from the rate
 * and channel count when the codec reports none), [onFrame] each encoded frame.
 */
class AacAudioEncoder(
    private val sampleRate: Int,
    private val channels: Int,
    private val onConfig: (ByteArray) -> Unit,
    private val onFrame: (ByteArray, Long) -> Unit,
) {
    private var codec: MediaCodec? = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC).apply {
        val fmt = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channels).apply {
            setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
            setInteger(MediaFormat.KEY_BIT_RATE, 128_000 * channels)
            setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16_384)
        }
        configure(fmt, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        start()
    }
    private var configSent = false

    /** AudioSpecificConfig: 5 bits object type (2, LC), 4 bits rate index, 4 bits channels. */
    internal fun audioSpecificConfig(): ByteArray {
        val rates = intArrayOf(96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000)
        val idx = rates.indexOf(sampleRate).takeIf { it >= 0 } ?: 3
        val v = (2 shl 11) or (idx shl 7) or (channels shl 3)
        return byteArrayOf((v ushr 8).toByte(), v.toByte())
    }

    @Synchronized
    fun pushPcm(pcm: ByteArray, ptsUs: Long) {
        val c = codec ?: return
        var off = 0
        // Draining frees input buffers; a codec that frees none after a few tries drops the rest.
        var misses = 0
        while (off < pcm.size) {
            val idx = c.dequeueInputBuffer(10_000)
            if (idx < 0) { drain(c); if (++misses > 5) break; continue }
            val buf = c.getInputBuffer(idx) ?: break
            buf.clear()
            val n = minOf(buf.remaining(), pcm.size - off)
            buf.put(pcm, off, n)
            c.queueInputBuffer(idx, 0, n, ptsUs, 0)
            off += n
            drain(c)
        }
    }

    private fun drain(c: MediaCodec) {
        val info = MediaCodec.BufferInfo()
        while (true) {
            val o = c.dequeueOutputBuffer(info, 0)
            if (o == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                c.outputFormat.getByteBuffer("csd-0")?.takeIf { !configSent }?.let { b ->
                    configSent = true
                    onConfig(ByteArray(b.remaining()).also { b.duplicate().get(it) })
                }
                continue
            }
            if (o < 0) break
            val ob = c.getOutputBuffer(o)
            if (ob != null && info.size > 0) {
                val data = ByteArray(info.size)
                ob.position(info.offset); ob.get(data)
                if (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) {
                    if (!configSent) { configSent = true; onConfig(data) }
                } else {
                    if (!configSent) { configSent = true; onConfig(audioSpecificConfig()) }
                    onFrame(data, info.presentationTimeUs)
                }
            }
            c.releaseOutputBuffer(o, false)
        }
    }

    @Synchronized
    fun release() {
        codec?.let { runCatching { it.stop() }; runCatching { it.release() } }
        codec = null
    }
}
