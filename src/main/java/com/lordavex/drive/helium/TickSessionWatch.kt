package com.lordavex.drive.helium

import android.content.Context
import com.lordavex.drive.wire.AaSessionWatchService

/** Trigger an immediate session-watch check. */
fun tickSessionWatch(context: Context) = AaSessionWatchService.tick(context)
