/*
 * Renders a fixed help page about showing the dash on a car head unit. It has one button that
 * opens a settings activity by its action string. The page keeps no state, and every step is
 * static text.
 */
package com.lordavex.drive.ui

import android.content.Intent
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext

/** CAR / USB page: how to get the dash onto a factory Android Auto head unit. */
@Composable
fun CarUsbPane() {
    val ctx = LocalContext.current
    PaneHeader("Android Auto - car & head unit server")
    PaneNote("Factory cars often hide sideloaded car apps. The phone's head unit server and Desktop Head Unit on a computer can prove Amni-Drive works.")
    PaneButton("Android Auto settings", "", "OPEN") {
        // The action is resolved by whichever installed app declares it. If none does,
        // startActivity throws, runCatching swallows the error and the tap does nothing.
        runCatching { ctx.startActivity(Intent("com.google.android.projection.gearhead.SETTINGS").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
    }
    PaneHeader("Path A - head unit server")
    PaneNote("1. Open Android Auto on the phone, menu, Start head unit server. 2. Developer settings: Unknown sources on, Application mode Developer. 3. On the computer run the Desktop Head Unit. 4. Accept the prompts, then open Apps, Amni Drive.")
    PaneHeader("Path B - real car")
    PaneNote("1. Unknown sources on, Customize launcher, turn on Amni Drive if listed. 2. Unplug for 10 seconds, plug in, open the Apps grid. 3. If it's still missing, the car is hiding apps that aren't from Play.")
}
