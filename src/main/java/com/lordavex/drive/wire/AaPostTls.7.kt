package com.lordavex.drive.wire

object AaPostTls {

    /** Descriptor of one channel. */
    data class ChanInfo(
        val id: Int,
        val kind: String,
        val videoSpecs: List<VideoSpec> = emptyList(),
        val touchSpec: TouchSpec? = null,
        val keys: List<Int> = emptyList(),
        val codecType: Int = 0,
        val audioType: Int = 0,            // >0 marks an audio stream
        val audioSpecs: List<AudioSpec> = emptyList(),
        val sensorTypes: List<Int> = emptyList(),
        val btAddress: String = "",
        val btPairingMethods: List<Int> = emptyList(),
    ) {
        /**
         * Only the first spec is exposed, and it is null when the list is empty. That can happen
         * even for a video sink marked only by codecType 3.
         */
        val videoSpec: VideoSpec? get() = videoSpecs.firstOrNull()
        /**
         * Same for audio: null when no specs are listed, even if audioType or codecType already
         * marks the channel as an audio sink.
         */
        val audioSpec: AudioSpec? get() = audioSpecs.firstOrNull()

        /** True if this channel carries video */
        val isVideoSink: Boolean get() = kind == "av" && (videoSpecs.isNotEmpty() || codecType == 3)

        /** True if this channel carries audio */
        val isAudioSink: Boolean get() = kind == "av" && videoSpecs.isEmpty() && (
            audioType > 0 || audioSpecs.isNotEmpty() ||
            codecType == 1 || codecType == 2
        )
    }

    data class KeyEvt(val keycode: Int, val down: Boolean)

    /**
     * Every counter defaults to zero, so an empty instance reads as no activity.
     */
    data class PerfStats(
        val videoFps: Int = 0,
        val videoDrops: Long = 0,
        val videoUnacked: Int = 0,
        val avgFrameBytes: Int = 0,
        val touches: Long = 0,
    )

    /** A message put back together from its fragments. */
    data class ReassembledMsg(
        val channel: Int,
        val flags: Int,
        val msgId: Int,
        val body: ByteArray,
    )
    /**
     * Media sink fields of a parsed channel.
     */
    private data class ParsedMediaSink(
        val codecType: Int,
        val audioType: Int,
        val videoSpecs: List<VideoSpec>,
        val audioSpecs: List<AudioSpec>,
    )
}
