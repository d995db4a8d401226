package com.lordavex.drive

import android.graphics.Bitmap
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lordavex.drive.link.LinkDiscovery
import com.lordavex.drive.ui.AmniPalette

// Discovered peers; tapping a row starts receiving from that host.
internal class RecvScreenPeerList(
    private val peers: MutableState<List<LinkDiscovery.Peer>>,
    private val palette: AmniPalette,
    private val activity: LinkActivity,
    private val status: MutableState<String>,
    private val frame: MutableState<Bitmap?>,
    private val linked: MutableState<Boolean>,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        // Rows are keyed by list position. Modifier order matters: clip comes before background
        // and clickable, so the fill and tap ripple stay inside the rounded corners. Padding comes
        // last, so it sits inside the tap area. A tap connects using this peer's advertised port.
        lazyColumn.items(peers.value) { peer ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(palette.panel2)
                    .clickable { activity.startRecv(status, frame, linked, peer.host, peer.port) }
                    .padding(14.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                // Weight with fill false lets a long name shrink and wrap, while a short name
                // keeps its own width.
                Text(
                    peer.name,
                    color = palette.ink,
                    fontFamily = FontFamily.Monospace,
                    fontSize = 12.sp,
                    modifier = Modifier
                        .weight(1f, fill = false)
                        .padding(end = 8.dp),
                )
                // Unweighted, so it is measured first and host:port always fits in full.
                Text(
                    "${peer.host}:${peer.port}",
                    color = palette.acc,
                    fontFamily = FontFamily.Monospace,
                    fontSize = 11.sp,
                )
            }
        }
    }
}
