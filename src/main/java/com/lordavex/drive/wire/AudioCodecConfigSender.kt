package com.lordavex.drive.wire

/**
 * Adapter: sends the audio codec config (csd) on the audio channel.
 */
private class AudioCodecConfigSender(
    private val chId: Int,
    private val txLock: Any,
    private val log: (String) -> Unit,
    private val maxPayload: Int,
    private val ssl: AoaSslSession,
    private val io: AaByteIo,
) : (ByteArray) -> Unit {
    /**
     * Always sent as message id 1 on the channel fixed at construction.
     */
    override fun invoke(csd: ByteArray) {
        // codec config, sent encrypted
        AaPostTls.txEncrypted(txLock, log, maxPayload, ssl, io, chId,
            1, csd, false, "AudioCodecConfig")
    }
}
