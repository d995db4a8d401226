/*
 * Formats one channel as short text; for example, id 3 with two videoSpecs gives
 * "3:kind(a=audioType,v=2)".
 */
package com.lordavex.drive.wire

/** Formats a channel as id:kind(a=audioType,v=videoSpecCount). */
private object ChanInfoSummary : (AaPostTls.ChanInfo) -> CharSequence {
    override fun invoke(it: AaPostTls.ChanInfo) =
        "${it.id}:${it.kind}(a=${it.audioType},v=${it.videoSpecs.size})"
}
