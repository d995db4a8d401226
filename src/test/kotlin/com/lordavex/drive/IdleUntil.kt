package com.lordavex.drive

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until [ok] holds, while background threads answer; fails naming [what] after [ms]. */
fun idleUntil(what: String, ms: Long = 20_000, ok: () -> Boolean) {
    val end = System.currentTimeMillis() + ms
    while (!ok()) {
        if (System.currentTimeMillis() >= end) throw AssertionError("timed out waiting for $what")
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}
