/*
 * Asks for the record-audio runtime permission through HeliumSettings.perm.
 */
package com.lordavex.drive.helium

import android.Manifest
import android.content.Context

fun heliumWireRecordAudio(ctx: Context) {
    HeliumSettings.perm(ctx, arrayOf(Manifest.permission.RECORD_AUDIO))
}
