package com.lordavex.drive.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import java.io.File

@Composable
internal fun CrashReportContent(
    activity: CrashReportActivity,
    isCrash: Boolean,
    existingPath: String?,
) {
    val theme = LocalAmni.current
    val scope = rememberCoroutineScope()
    val typedNote = remember { mutableStateOf("") }
    // A previously written report is only reused while its file still exists
    val reportFile = remember {
        mutableStateOf(existingPath?.let { File(it) }?.takeIf { it.exists() })
    }
    val noteDraft = remember { mutableStateOf("") }
    val showNoteDialog = remember { mutableStateOf(false) }
    // The missing-report dialog starts open only when no existing report file was found.
    val showReportMissingDialog = remember { mutableStateOf(reportFile.value == null) }
    // Rebuilt only when activity or isCrash changes, and it shares the same state holders as the
    // body.
    val lifecycleEffect = remember(activity, isCrash) {
        crashReportEffect(
            isCrash = isCrash,
            activity = activity,
            reportFile = reportFile,
            noteDraft = noteDraft,
            showReportMissingDialog = showReportMissingDialog,
            showNoteDialog = showNoteDialog,
        )
    }
    // Unit is the only key, so the effect starts once and is not restarted if lifecycleEffect is
    // rebuilt.
    LaunchedEffect(Unit, lifecycleEffect)
    BoxWithConstraints(Modifier.fillMaxSize().background(theme.bg).safeScreen()) {
        CrashReportBody(
            isCrash = isCrash,
            theme = theme,
            showNoteDialog = showNoteDialog,
            typedNote = typedNote,
            activity = activity,
            showReportMissingDialog = showReportMissingDialog,
            scope = scope,
            reportFile = reportFile,
            noteDraft = noteDraft,
        )
    }
}
