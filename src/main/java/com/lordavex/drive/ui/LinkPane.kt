/*
 * Renders the Amni Link settings page as a header, a set of notes and one button that opens
 * LinkActivity by class name in a new task.
 */
package com.lordavex.drive.ui

import android.content.Intent
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext

/** AMNI LINK page: streaming the dash to an Android head unit (LinkActivity). */
@Composable
fun LinkPane() {
    val ctx = LocalContext.current
    PaneHeader("Amni Link - Android head units")
    PaneNote("Streams the full Amni-Drive screen to an Android head unit or tablet on the same Wi-Fi (control port 17321, video port 17322).")
    PaneButton("Amni Link", "", "OPEN") {
        // runCatching absorbs any failure to start the activity, so if LinkActivity cannot be
        // started the page stays as it is and shows no message.
        runCatching { ctx.startActivity(Intent().setClassName(ctx, "com.lordavex.drive.LinkActivity").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
    }
    PaneNote("1. Put the phone and head unit on the same network (the phone hotspot works). 2. Phone: Amni Link, PHONE HOST. 3. Head unit: install the same app, Amni Link, HEAD-UNIT RECEIVER, tap the phone. 4. The dash fills the screen and touch works.")
    PaneNote("You can also set Amni-Drive as the head unit's default launcher to run real apps with no streaming.")
}
