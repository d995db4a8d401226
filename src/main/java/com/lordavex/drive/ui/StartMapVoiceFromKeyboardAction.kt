/*
 * Returns a handler that passes the context and the voice status, preview and keyboard states
 * unchanged to amniMapEmbedTileStartMapVoice.
 */
package com.lordavex.drive.ui

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
private fun StartMapVoiceFromKeyboardAction(
    ctx: Context,
    voiceStatus: MutableState<String?>,
    typedPreview: MutableState<String>,
    showKb: MutableState<Boolean>
): () -> Unit = { amniMapEmbedTileStartMapVoice(ctx, voiceStatus, typedPreview, showKb) }
