package com.lordavex.drive.media

/**
 * A posted messaging notification, handed on via [MessageFeed].
 */
data class IncomingMsg(
    val pkg: String,
    val appLabel: String,
    val sender: String,
    val text: String,
    val at: Long,
)
