package com.lordavex.drive.wire

import java.io.ByteArrayOutputStream
import java.io.IOException

/**
 * AaPostTls — post-TLS Android Auto wire helpers.
 */
object AaPostTls {

  data class EncryptedFrame(val bytes: ByteArray)

  /** Direction + bytes of a decoded frame. */
  data class DecodedFrame(val toPhone: Boolean, val bytes: ByteArray) {
    /**
     * Arrays compare by identity in generated data-class equality, so contents are compared here.
     */
    override fun equals(other: Any?): Boolean =
      other is DecodedFrame && toPhone == other.toPhone && bytes.contentEquals(other.bytes)
    override fun hashCode(): Int = 31 * toPhone.hashCode() + bytes.contentHashCode()
  }

  /** Audio format spec. */
  data class AudioSpec(val sampleRate: Int = 48000, val bits: Int = 16, val channels: Int = 2)

  data class ReassembledMsg(val ch: Int, val flags: Int, val msgId: Int, val body: ByteArray) {
    override fun equals(other: Any?): Boolean =
      other is ReassembledMsg && ch == other.ch && flags == other.flags &&
        msgId == other.msgId && body.contentEquals(other.body)
    override fun hashCode(): Int =
      ((31 * ch + flags) * 31 + msgId) * 31 + body.contentHashCode()
  }

  /** Snapshot of car sensor values. */
  data class CarSensorState(
    val nightMode: Boolean? = null,
    val parkingBrake: Boolean? = null,
    val drivingStatus: Int? = null,
    val speedMps: Float? = null,
    val location: CarLocation? = null,
    val updatedAtMs: Long = 0L,
  )

  /** GPS fix reported by the car. */
  data class CarLocation(
    val lat: Double,
    val lon: Double,
    val accuracyM: Float? = null,
    val speedMps: Float? = null,
    val bearingDeg: Float? = null,
    val altitudeM: Double? = null,
    val receivedAtMs: Long = System.currentTimeMillis(),
  )

  /**
   * RX reassembler for post-TLS messages. Keeps a pending buffer per channel
   * id; frames carry 4-byte headers, or 8-byte headers on a FIRST-only
   * fragment. Frames flagged as encrypted are passed through [decrypt]. Each
   * complete message is delivered as a [ReassembledMsg] to the `onMessage`
   * callback of [process].
   */
  class AapRxReassembler(
    private val decrypt: (ByteArray) -> ByteArray,
    private val log: (String) -> Unit = {},
  ) {
    private val pendingByChannel = HashMap<Int, ByteArrayOutputStream>()

    /** Parses as many whole frames from [buf] as possible and returns the number of bytes consumed. */
    @Throws(IOException::class)
    fun process(buf: ByteArray, via: String = "aap", onMessage: (ReassembledMsg) -> Unit): Int {
      var off = 0
      while (off + 4 <= buf.size) {
        val ch = buf[off].toInt() and 0xFF
        val flags = buf[off + 1].toInt() and 0xFF
        val encLen = ((buf[off + 2].toInt() and 0xFF) shl 8) or (buf[off + 3].toInt() and 0xFF)
        val isFirst = flags and 0x01 != 0
        val isLast = flags and 0x02 != 0
        // A FIRST-only fragment carries 4 extra header bytes, which are skipped unread; the
        // payload starts after them.
        val hdrLen = if (isFirst && !isLast) 8 else 4
        if (encLen < 0 || encLen > 1_000_000) break
        // An incomplete trailing frame stops parsing; the returned offset points at its header so
        // the caller can keep those bytes for the next call.
        if (buf.size - off < hdrLen + encLen) break

        var ct = if (encLen > 0) buf.copyOfRange(off + hdrLen, off + hdrLen + encLen) else ByteArray(0)
        if (flags and 0x08 != 0) {
          try {
            ct = decrypt(ct)
          } catch (e: Exception) {
            log("POST-TLS $via decrypt fail ch=$ch ${e.message}")
            // A frame that fails to decrypt is skipped whole and leaves any pending buffer for its
            // channel untouched.
            off += hdrLen + encLen
            continue
          }
        }
        val complete: ByteArray? = when {
          isFirst && isLast -> {
            // A complete single frame discards any unfinished message on the same channel.
            pendingByChannel.remove(ch)
            ct
          }
          isFirst && !isLast -> {
            val stream = ByteArrayOutputStream(maxOf(ct.size * 2, 16384))
            stream.write(ct)
            pendingByChannel[ch] = stream
            null
          }
          // Both FIRST cases are handled above, so this branch only sees LAST-only fragments.
          isFirst || isLast -> {
            // Last fragment: without a pending buffer the fragment itself is delivered.
            val stream = pendingByChannel.remove(ch)
            if (stream != null) {
              stream.write(ct)
              stream.toByteArray()
            } else ct
          }
          else -> {
            // Middle fragments are dropped once the pending buffer reaches its cap.
            val stream = pendingByChannel[ch]
            // The cap is checked before writing, so the buffer can exceed 512,000 bytes by one
            // fragment. Middle fragments with no pending buffer are dropped.
            if (stream != null && stream.size() < 512_000) {
              stream.write(ct)
            }
            null
          }
        }
        // Results shorter than 2 bytes have no message id and are dropped silently.
        if (complete != null && complete.size >= 2) {
          // Big-endian message id, e.g. bytes 0x00 0x13 give 19.
          val msgId = ((complete[0].toInt() and 0xFF) shl 8) or (complete[1].toInt() and 0xFF)
          val body = if (complete.size > 2) complete.copyOfRange(2, complete.size) else ByteArray(0)
          // The flags are those of the final frame, not the FIRST one.
          onMessage(ReassembledMsg(ch, flags, msgId, body))
        }
        off += hdrLen + encLen
      }
      return off
    }

    /** Drop all per-channel reassembly state. */
    fun clear() = pendingByChannel.clear()
  }
}
