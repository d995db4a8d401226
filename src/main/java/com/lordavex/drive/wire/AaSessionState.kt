package com.lordavex.drive.wire

/** Session lifecycle phases. */
enum class AaSessionState {
    IDLE,           // created, no transport yet
    TRANSPORT_UP,   // transport connected
    HELLO_SENT,     // we sent our hello
    HELLO_OK,       // peer version negotiated
    STREAMING,      // healthy steady state
    /**
     * Entered through fail(); lastError holds the reason.
     */
    ERROR,
    CLOSED,
}
