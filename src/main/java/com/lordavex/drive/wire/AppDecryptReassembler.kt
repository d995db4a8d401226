package com.lordavex.drive.wire

/** Decrypts app-phase records for the reassembler. */
internal class AppDecryptReassembler(private val ssl: AoaSslSession) : (ByteArray) -> ByteArray {
    /**
     * Each frame body is decrypted on its own through the shared session.
     */
    override fun invoke(frameBody: ByteArray) = ssl.decryptApp(frameBody)
}
