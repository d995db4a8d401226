package com.lordavex.drive.ui

import android.content.Context
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.unit.dp
import com.lordavex.drive.config.DriveConfig
import com.lordavex.drive.gate.DriveState
import com.lordavex.drive.launcher.AppEntry
import com.lordavex.drive.media.MediaBrowserHub

/**
 * Grid cell content that draws one AppEntry as a MedallionAppOrb sized by cell.
 */
private class AppGridItemPrimary(
    private val items: List<Any?>,
    private val cfg: DriveConfig,
    private val state: DriveState,
    private val passenger: Boolean,
    private val ctx: Context,
    private val cell: Float,
    private val onLaunch: (AppEntry) -> Unit,
    private val showKb: MutableState<Boolean>,
) : (LazyGridItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
        scope: LazyGridItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "C461@19441L22:LazyGridDsl.kt#7791vq")
        // Each parameter owns three bits of changed. A zero slot means the state is unknown, so it
        // is compared here.
        var dirty = changed
        if ((changed and 0xe) == 0) {
            dirty =
                dirty or
                    (if (composer.changed(scope)) {
                        // 4 marks scope as changed and 2 as unchanged. 0x20 and 0x10 do the same
                        // for index.
                        4
                    } else {
                        2
                    })
        }
        if ((changed and 0x70) == 0) {
            dirty =
                dirty or
                    (if (composer.changed(index)) {
                        0x20
                    } else {
                        0x10
                    })
        }
        // Nothing relevant changed: reuse the previous composition of this cell.
        if ((dirty and 0x2db) == 146 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                699646206,
                dirty,
                -1,
                "androidx.compose.foundation.lazy.grid.items.<anonymous> (LazyGridDsl.kt:461)",
            )
        }
        // Throws ClassCastException if items holds anything but AppEntry.
        val app = items[index] as AppEntry
        composer.startReplaceableGroup(-2009875426)
        val gated = isGated(app, cfg, state, passenger)
        val isAudio = MediaBrowserHub.isAudioApp(ctx, app.packageName)
        // cell is a dp count, so 72f becomes 72.dp.
        val cellSize = cell
        composer.startReplaceableGroup(212263507)
        // The tap action is kept across recompositions until onLaunch or app changes.
        val invalid0 = composer.changed(onLaunch) or composer.changed(app)
        var acquired = composer.rememberedValue()
        if (invalid0 || acquired === Composer.Empty) {
            acquired = LaunchActionPrimary(onLaunch, app, showKb)
            composer.updateRememberedValue(acquired)
        }
        val onTap = acquired as Function0<kotlin.Unit>
        composer.endReplaceableGroup()
        MedallionAppOrb(
            app,
            gated,
            isAudio,
            cellSize.dp,
            onTap,
            composer,
            0,
        )
        // Closes the outer group. Every path past the skip check must reach this line to keep
        // groups balanced.
        composer.endReplaceableGroup()
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
