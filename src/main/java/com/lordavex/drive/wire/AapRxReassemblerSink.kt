package com.lordavex.drive.wire

/** No-op log sink for the reassembler. */
private object AapRxReassemblerSink : (String) -> Unit {
    /**
     * Every line passed in is discarded, so nothing gets logged.
     */
    override fun invoke(line: String) = Unit
}
