/*
 * Renders the dashboard touch keyboard in a padded box whose width depends on the available space,
 * and forwards every field of the DashKeyboardSpec unchanged to CarTouchKeyboard. The caller
 * passes in its BoxWithConstraintsScope so that maxWidth can pick the width fraction.
 */
package com.lordavex.drive.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** In-car touch keyboard box; its no-op click handler keeps taps from reaching the content behind. */
internal class CarKeyboardContent(
  private val kb: DashKeyboardSpec,
) {
  @Composable
  operator fun invoke(boxScope: BoxWithConstraintsScope) {
    // Wider than 720dp: 94% width, otherwise 99%.
    val kbWidthModifier = Modifier.fillMaxWidth(
      if (boxScope.maxWidth > 720.dp) 0.94f else 0.99f,
    )
    // The source is remembered so it survives recomposition, and with indication null the
    // swallowed taps show no ripple.
    val scrimInteractionSource = remember { MutableInteractionSource() }
    Box(
      modifier =
        kbWidthModifier
          .padding(horizontal = 4.dp, vertical = 5.dp)
          .clickable(
            interactionSource = scrimInteractionSource,
            indication = null,
            onClick = {}
          ),
      contentAlignment = Alignment.TopStart,
    ) {
      // Each spec field goes to the parameter of the same name, and nothing is wrapped or filtered
      // here.
      CarTouchKeyboard(
        preview = kb.preview,
        voiceStatus = kb.voiceStatus,
        placeholder = kb.placeholder,
        enterLabel = kb.enterLabel,
        isMapMode = kb.isMapMode,
        onText = kb.onText,
        onBackspace = kb.onBackspace,
        onClear = kb.onClear,
        onEnter = kb.onEnter,
        onAutoGo = kb.onAutoGo,
        onVoice = kb.onVoice,
        onClose = kb.onClose,
      )
    }
  }
}
