package com.lordavex.drive.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lordavex.drive.media.NowPlaying
import com.lordavex.drive.update.OtaUpdater
import kotlin.math.roundToInt

@Composable
fun InAppUpdatePromptDialog(
  ota: OtaUpdater.OtaState,
  onInstallNow: () -> Unit,
  onOpenDetails: () -> Unit,
  onLater: () -> Unit,
) {
  val palette = LocalAmni.current
  // A non-null downloadingId means a download is running. That blocks dismissal, disables the
  // confirm button and hides the dismiss buttons.
  val busy = ota.downloadingId != null
  // Clamped to 1..99 so the label never reads 0% or 100% while a download is running, e.g. 0.004
  // rounds to 0 and shows 1%, and 0.996 rounds to 100 and shows 99%. The value is treated as a
  // 0..1 fraction.
  val progressPct = (ota.downloadProgress * 100).roundToInt().coerceIn(1, 99)

  // Branch order sets priority: a pending verified install beats a self update, which beats a
  // missing built-in map, which beats a map update. Each null check on the same line allows the
  // smart cast used in the string.
  val appName = when {
    ota.pendingInstallApkPath != null -> "Update Verified & Ready"
    ota.selfUpdateAvailable && ota.selfRelease != null -> "Amni-Drive v${ota.selfRelease.versionName} Available"
    ota.bundledMapMissing && ota.bundledMap != null -> "Install Built-In Amni-Map v${ota.bundledMap.versionName}"
    ota.bundledMapUpdateReady && ota.bundledMap != null -> "Built-In Amni-Map v${ota.bundledMap.versionName} Ready"
    else -> {
      // The plural "s" is added only when count is above 1, so 1 reads "Update".
      val count = ota.totalUpdatesCount
      "$count Amni App Update${if (count > 1) "s" else ""} Available"
    }
  }

  val descText = when {
    ota.selfUpdateAvailable && ota.selfRelease != null -> ota.selfRelease.notes.ifBlank {
      "A new signed Amni-Drive release is ready to download and install."
    }
    (ota.bundledMapMissing || ota.bundledMapUpdateReady) && ota.bundledMap != null -> {
      "Amni-Map v${ota.bundledMap.versionName} is prebuilt right inside Amni-Drive for instant offline installation."
    }
    else -> "Signed updates are available for your installed Amni-Scient apps."
  }

  // busy is checked first so the download percentage replaces the action label for as long as it
  // runs.
  val acceptComplete = when {
    busy -> "DOWNLOADING $progressPct%"
    ota.pendingInstallApkPath != null -> "FINISH INSTALL"
    ota.bundledMapMissing || ota.bundledMapUpdateReady -> "INSTALL BUILT-IN"
    else -> "DOWNLOAD & UPDATE"
  }

  // Back presses and outside taps are ignored during a download. The dialog stays up until
  // downloadingId is cleared.
  AlertDialog(
    onDismissRequest = { if (!busy) onLater() },
    title = {
      androidx.compose.material3.Text(
        appName,
        color = palette.ink,
        fontWeight = FontWeight.Bold,
        fontFamily = FontFamily.Monospace,
        fontSize = 16.sp,
      )
    },
    text = {
      Column(
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
      ) {
        androidx.compose.material3.Text(
          descText,
          color = palette.soft,
          fontSize = 13.sp,
          lineHeight = 18.sp,
        )
        if (busy) {
          // The bar uses the raw fraction, not the clamped percentage, so it can sit empty or full
          // while the text shows 1% or 99%.
          LinearProgressIndicator(
            progress = { ota.downloadProgress },
            modifier = Modifier
              .fillMaxWidth()
              .height(7.dp)
              .clip(RoundedCornerShape(99.dp)),
            color = palette.acc,
            trackColor = palette.panel2,
          )
          androidx.compose.material3.Text(
            "Downloading & verifying SHA-256 · $progressPct%",
            color = palette.acc,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Monospace,
          )
        }
        // isNullOrBlank smart-casts errorMsg, so it can be passed below as a non-null String.
        if (!ota.errorMsg.isNullOrBlank()) {
          androidx.compose.material3.Text(
            ota.errorMsg,
            color = palette.gold,
            fontSize = 11.sp,
            fontFamily = FontFamily.Monospace,
          )
        }
      }
    },
    confirmButton = {
      // Use a solid Box clickable instead of Material3 TextButton.
      Box(
        modifier = Modifier
          .clip(RoundedCornerShape(99.dp))
          .background(if (busy) palette.acc.copy(alpha = 0.55f) else palette.acc)
          .clickable(enabled = !busy, onClick = onInstallNow)
          .padding(horizontal = 16.dp, vertical = 9.dp),
      ) {
        androidx.compose.material3.Text(
          acceptComplete,
          color = palette.onAcc,
          fontSize = 11.sp,
          fontWeight = FontWeight.Bold,
          fontFamily = FontFamily.Monospace,
        )
      }
    },
    dismissButton = {
      if (!busy) {
        Row(
          horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
          // This calls onOpenDetails only. Whether the dialog closes is left to the caller.
          Box(
            modifier = Modifier
              .clip(RoundedCornerShape(99.dp))
              .background(palette.panel2)
              .border(1.dp, palette.hairline, RoundedCornerShape(99.dp))
              .clickable(onClick = onOpenDetails)
              .padding(horizontal = 11.dp, vertical = 9.dp),
          ) {
            androidx.compose.material3.Text(
              "ALL APPS",
              color = palette.soft,
              fontSize = 10.sp,
              fontWeight = FontWeight.Bold,
              fontFamily = FontFamily.Monospace,
            )
          }
          Box(
            modifier = Modifier
              .clip(RoundedCornerShape(99.dp))
              .clickable(onClick = onLater)
              .padding(horizontal = 11.dp, vertical = 9.dp),
          ) {
            androidx.compose.material3.Text(
              "LATER",
              color = palette.dim,
              fontSize = 10.sp,
              fontWeight = FontWeight.Bold,
              fontFamily = FontFamily.Monospace,
            )
          }
        }
      }
    },
    shape = RoundedCornerShape(22.dp),
    containerColor = palette.panel,
  )
}

private fun CircularMediaPodNowPlaying(state: State<NowPlaying>) = state.value
private fun CircularMediaPodVisible(state: State<Boolean>) = state.value
private fun CircularMediaPodExpanded(state: State<Boolean>) = state.value

private fun CircularMediaPodText(state: MutableState<String>, value: String) {
  state.value = value
}

private fun CircularMediaPodLabel(state: MutableState<String>, value: String) {
  state.value = value
}

private fun CapsuleMediaDeckNowPlaying(state: State<NowPlaying>) = state.value
private fun CapsuleMediaDeckVisible(state: State<Boolean>) = state.value
private fun CapsuleMediaDeckExpanded(state: State<Boolean>) = state.value

private fun CapsuleMediaDeckText(state: MutableState<String>, value: String) {
  state.value = value
}

private fun CapsuleMediaDeckLabel(state: MutableState<String>, value: String) {
  state.value = value
}
