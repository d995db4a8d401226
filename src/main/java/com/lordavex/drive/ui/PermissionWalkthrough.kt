/*
 * Builds the first-run permission walkthrough from PermissionGuide's rows. permSteps turns each
 * guide item into a PermStep that carries a grant check and a settings intent. permState combines
 * that check with Dash's asked flag and the OS rationale answer to pick GRANTED, OPEN, DENIED or
 * BLOCKED. The composable reads those states again through a tick counter bumped on resume and
 * after each dialog. Its Allow button reads the asked flag before setting it, because both
 * permState and the button treat "never asked" as the first try.
 */
package com.lordavex.drive.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LifecycleResumeEffect

/** The first-run walkthrough's steps: one per permission row of [PermissionGuide]. */
fun permSteps(): List<PermStep> = PermissionGuide.items().map { item ->
    PermStep(
        key = item.id.name,
        title = item.title,
        why = item.why,
        perms = PermissionGuide.runtimePerms(item.id)?.toList().orEmpty(),
        check = { PermissionGuide.isGranted(it, item.id) },
        open = {
            PermissionGuide.settingsIntent(it, item.id) ?: Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${it.packageName}"))
        },
    )
}

/**
 * A step's state: granted when its check passes; not yet asked is OPEN; once asked, a
 * runtime permission the OS will still ask for again is DENIED, otherwise BLOCKED.
 */
fun permState(ctx: Context, step: PermStep): PermState = when {
    // The check comes first, so a permission granted elsewhere shows GRANTED even if the
    // walkthrough never asked for it.
    step.check(ctx) -> PermState.GRANTED
    // OPEN must win before the rationale test: Android returns false from
    // shouldShowRequestPermissionRationale before the first request, which would otherwise read as
    // BLOCKED.
    !Dash.asked(ctx, step.key) -> PermState.OPEN
    // The rationale call is an Activity method, so with any other context, or a settings-only step
    // with no runtime perms, an asked step falls through to BLOCKED.
    step.perms.isNotEmpty() && ctx is Activity &&
        step.perms.any { ctx.shouldShowRequestPermissionRationale(it) } -> PermState.DENIED
    else -> PermState.BLOCKED
}

/**
 * First-run permission walkthrough: each step with its state and an Allow button (the
 * runtime dialog for the first ask of a runtime permission, its settings screen otherwise),
 * then Done, which records the walkthrough as walked and calls [onDone].
 */
@Composable
fun PermissionWalkthrough(onDone: () -> Unit) {
    val ctx = LocalContext.current
    // Remembered so the step list and its lambdas are built once, not on every recomposition.
    val steps = remember { permSteps() }
    // Bumped on each resume and dialog result so the states are read again.
    var tick by remember { mutableIntStateOf(0) }
    // Returning from a settings screen resumes the activity, and the tick bump makes each row read
    // its state again.
    LifecycleResumeEffect(Unit) { tick++; onPauseOrDispose { } }
    // The callback ignores the result map and only bumps tick, since permState reads the real
    // grant state anyway.
    val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { tick++ }
    ProvideDashLook {
        Column(
            Modifier.fillMaxSize().background(Dash.bg).verticalScroll(rememberScrollState()).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("Set up AmniDrive", color = Dash.ink, fontFamily = Dash.sans,
                fontWeight = FontWeight.Bold, fontSize = 26.sp)
            // Each state is read inside tick.let, so this composition reads tick and runs again
            // whenever tick changes.
            steps.forEach { step ->
                val state = tick.let { permState(ctx, step) }
                Row(Modifier.fillMaxWidth().dashPanel(state != PermState.GRANTED).padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        Text(step.title, color = Dash.ink, fontFamily = Dash.sans,
                            fontWeight = FontWeight.SemiBold, fontSize = 18.sp)
                        Text(step.why, color = Dash.soft, fontFamily = Dash.sans, fontSize = 14.sp)
                        Text(state.label, color = if (state == PermState.GRANTED) Dash.gold else Dash.soft,
                            fontFamily = Dash.sans, fontSize = 13.sp)
                    }
                    // Granted rows get no button. Otherwise the button stays, so a BLOCKED row can
                    // still reach the settings screen.
                    if (state != PermState.GRANTED) DashButton("Allow", tag = "allow_${step.key}") {
                        // firstAsk must be taken before markAsked. Reversing the two would make
                        // every tap look like a repeat ask.
                        val firstAsk = !Dash.asked(ctx, step.key)
                        Dash.markAsked(ctx, step.key)
                        // Only permissions not yet held go to the dialog; a settings-only step has
                        // an empty list and always falls to the settings screen.
                        val missing = step.perms.filter {
                            ContextCompat.checkSelfPermission(ctx, it) != PackageManager.PERMISSION_GRANTED
                        }
                        // An OPEN row with missing perms gets the dialog, and so does a DENIED
                        // row. A BLOCKED row goes to settings, where Android would not show the
                        // dialog again.
                        if (missing.isNotEmpty() && (firstAsk || state == PermState.DENIED)) {
                            ask.launch(missing.toTypedArray())
                        } else {
                            // A start failure is swallowed so the walkthrough stays up; the tick
                            // bump then reads the state again.
                            runCatching { ctx.startActivity(step.open(ctx)) }
                            tick++
                        }
                    }
                }
            }
            // Done is shown whatever the rows' states, so the walkthrough can be left with
            // permissions still missing.
            DashButton("Done", Modifier.fillMaxWidth(), primary = true) {
                Dash.setWalked(ctx)
                onDone()
            }
        }
    }
}
