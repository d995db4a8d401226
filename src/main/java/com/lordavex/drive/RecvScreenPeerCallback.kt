package com.lordavex.drive

import androidx.compose.runtime.MutableState
import com.lordavex.drive.link.LinkDiscovery

// LinkDiscovery peer found → add to list (UI thread, de-duped by host).
internal class RecvScreenPeerCallback(
    private val activity: LinkActivity,
    private val peers: MutableState<List<LinkDiscovery.Peer>>,
) : (LinkDiscovery.Peer) -> Unit {
    /**
     * Posted to the UI thread, so this read-check-write on the list never interleaves with another
     * found peer.
     */
    override fun invoke(peer: LinkDiscovery.Peer) = activity.runOnUiThread {
        // Dedup is by host only: a second port on a known host is dropped.
        if (peers.value.none { it.host == peer.host }) peers.value = peers.value + peer
    }
}
