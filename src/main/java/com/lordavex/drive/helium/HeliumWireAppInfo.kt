/*
 * Opens the app-info settings screen for one fixed package name.
 */
package com.lordavex.drive.helium

import android.content.Context

fun heliumWireAppInfo(ctx: Context) { HeliumSettings.appInfo(ctx, "com.google.android.projection.gearhead") }
