package com.lordavex.drive.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lordavex.drive.diag.CrashReporter
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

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

/**
 * Collects a report when the screen has none: the unsent crash report for a crash, else a fresh
 * bug report. The screen stays busy until it is there.
 */
internal fun crashReportEffect(
    isCrash: Boolean,
    activity: CrashReportActivity,
    reportFile: MutableState<File?>,
    noteDraft: MutableState<String>,
    showReportMissingDialog: MutableState<Boolean>,
    showNoteDialog: MutableState<Boolean>,
): suspend CoroutineScope.() -> Unit = {
    if (reportFile.value == null) {
        val ctx = activity.applicationContext
        reportFile.value = withContext(Dispatchers.IO) {
            (if (isCrash) CrashReporter.latestUnsent(ctx) else null)
                ?: CrashReporter.captureReport(ctx, "BUG_REPORT")
        }
    }
    showReportMissingDialog.value = false
}

private class NoteChangeHandler(private val note: MutableState<String>) : (String) -> Unit {
    override fun invoke(text: String) {
        note.value = text
    }
}

// The note field's frame: a hint while the note is empty, then the text field itself.
private fun NoteFieldDecoration(
    palette: AmniPalette,
    note: MutableState<String>,
): @Composable (@Composable () -> Unit) -> Unit = { innerTextField ->
    Box {
        if (note.value.isEmpty()) {
            Text("What were you doing when it happened? (optional)", color = palette.dim, fontSize = 13.sp)
        }
        innerTextField()
    }
}

/*
 * Draws the body of the crash or bug report screen as one Compose column: a header, a notice, an
 * optional upload banner, a note field, an action row and a log preview. The parameters are
 * state holders shared with CrashReportContent, and reading their value here makes Compose redraw
 * when they change. Edits to the note go back through NoteChangeHandler, and the send, reopen and
 * close buttons hand off to handler objects. It runs inside a BoxWithConstraints block, because
 * the layout depends on that scope's maximum size.
 */
// Body of the crash / bug report screen; on short screens the whole column scrolls
// and the log preview gets a fixed height instead of taking the remaining space.
// While the report is still missing (being collected) the screen is busy; the upload banner shows
// once the gateway accepted this report's summary.
@Composable
internal fun BoxWithConstraintsScope.CrashReportBody(
    isCrash: Boolean,
    theme: AmniPalette,
    showNoteDialog: MutableState<Boolean>,
    typedNote: MutableState<String>,
    activity: CrashReportActivity,
    showReportMissingDialog: MutableState<Boolean>,
    scope: CoroutineScope,
    reportFile: MutableState<File?>,
    noteDraft: MutableState<String>,
) {
    val palette = theme
    val note = typedNote
    val busy = showReportMissingDialog
    val uploaded = remember(reportFile.value) {
        mutableStateOf(reportFile.value?.let { CrashReporter.isUploaded(activity, it) } == true)
    }
    val preview = remember { mutableStateOf("") }
    LaunchedEffect(reportFile.value) {
        preview.value = withContext(Dispatchers.IO) { runCatching { reportFile.value?.readText() }.getOrNull().orEmpty() }
    }
    val maxScope = this
    // Below 560dp of height the layout is compact; for example, a 500dp maximum gives true, so
    // the whole column scrolls and the preview gets a fixed height.
    val compact = maxScope.maxHeight < 560.dp
    // A scrolling column measures its children with unbounded height, so there is no leftover
    // space for weight to share. That is why the preview box below uses a fixed height
    // whenever this scroll is applied.
    val scrollModifier = if (compact) Modifier.verticalScroll(rememberScrollState()) else Modifier
    // The scroll modifier comes before the padding, so the padding scrolls with the content.
    // Screens narrower than 400dp get 12dp of padding instead of 17dp.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .then(scrollModifier)
            .padding(if (maxScope.maxWidth < 400.dp) 12.dp else 17.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // Both the wording and the colour of the header depend on isCrash.
        Text(
            text = if (isCrash) "⚠ AMNI-DRIVE CRASH CAPTURED" else "🐞 REPORT BUG · SCRUBBED SESSION LOG",
            color = if (isCrash) palette.gold else palette.acc,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Monospace,
            letterSpacing = 1.sp
        )
        Text(
            text = "Personal data (GPS coordinates, destinations, search queries, emails, phone numbers, MACs, SSIDs & tokens) is stripped before saving or sending to ${CrashReporter.SUPPORT_EMAIL}.",
            color = palette.soft,
            fontSize = 12.sp,
            lineHeight = 17.sp
        )
        // The banner appears only while uploaded is true. Because its value is read here,
        // flipping it from elsewhere adds or removes the banner on the next recomposition.
        if (uploaded.value) {
            Text(
                text = "✓ Scrubbed crash summary uploaded automatically · tap below to email full log attachment to ${CrashReporter.SUPPORT_EMAIL}",
                color = palette.acc,
                fontSize = 10.5.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace
            )
        }
        val noteStyle = TextStyle(color = palette.ink, fontSize = 13.sp)
        // The change handler is remembered with no key, so the instance built on the first
        // composition, holding this note state, is reused on every recomposition. The
        // decoration box is rebuilt each time and also reads note.
        BasicTextField(
            value = note.value,
            onValueChange = remember { NoteChangeHandler(note) },
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 74.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(palette.panel2)
                .border(1.dp, palette.line, RoundedCornerShape(12.dp))
                .padding(11.dp),
            textStyle = noteStyle,
            cursorBrush = SolidColor(palette.acc),
            decorationBox = NoteFieldDecoration(palette, note)
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
            modifier = Modifier.fillMaxWidth()
        ) {
            // weight(1f) gives the send button all the row width the trailing button does not
            // take. While busy is true the click is disabled and the background dims to
            // panel2, so a second send cannot start until busy is cleared.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(12.dp))
                    .background(if (busy.value) palette.panel2 else palette.acc)
                    .clickable(
                        enabled = !busy.value,
                        onClick = SendCrashReportAction(scope, activity, isCrash, reportFile, note)
                    )
                    .padding(vertical = 13.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "✉ SEND TO ${CrashReporter.SUPPORT_EMAIL.uppercase()}",
                    color = Color(0xFF05070A),
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace
                )
            }
            // A crash report offers REOPEN and a plain bug report offers CLOSE. Each click
            // handler is remembered keyed on activity, so a different activity gets a fresh
            // handler.
            if (isCrash) {
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(12.dp))
                        .background(palette.panel2)
                        .border(1.dp, palette.acc, RoundedCornerShape(12.dp))
                        .clickable(onClick = remember(activity) { ReturnToMainAction(activity) })
                        .padding(horizontal = 14.dp, vertical = 13.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = "REOPEN",
                        color = palette.acc,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace
                    )
                }
            } else {
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(12.dp))
                        .background(palette.panel2)
                        .border(1.dp, palette.line, RoundedCornerShape(12.dp))
                        .clickable(onClick = remember(activity) { CloseCrashReportAction(activity) })
                        .padding(horizontal = 14.dp, vertical = 13.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = "CLOSE",
                        color = palette.soft,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace
                    )
                }
            }
        }
        Text(
            text = "SCRUBBED LOG PREVIEW",
            color = palette.dim,
            fontSize = 9.5.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Monospace
        )
        // The preview box has its own scroll state, separate from the column's. In compact
        // mode its fixed 220dp height keeps this inner scroll bounded inside the outer
        // scrolling column. Otherwise it fills the height left over by the other children. The
        // scroll modifier comes after the padding, so the text scrolls inside the padded
        // frame.
        Box(
            modifier = (if (compact) Modifier.height(220.dp) else Modifier.weight(1f))
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(palette.panel)
                .border(1.dp, palette.line, RoundedCornerShape(12.dp))
                .padding(10.dp)
                .verticalScroll(rememberScrollState())
        ) {
            // While busy, a progress message replaces the preview. Otherwise only the first
            // 9000 characters are shown; a 12000-character preview shows characters 0 to 8999.
            Text(
                text = if (busy.value) "Collecting & scrubbing session logs…" else preview.value.take(9000),
                color = palette.soft,
                fontSize = 9.5.sp,
                fontFamily = FontFamily.Monospace,
                lineHeight = 13.sp
            )
        }
        // Together with the column's 10dp spacing, this adds 12dp of space below the preview
        // box.
        Spacer(Modifier.height(2.dp))
    }
}
