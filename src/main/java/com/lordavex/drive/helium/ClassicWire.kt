/*
 * Forwards to HeliumSettings.classic with the fixed "WIRE" argument and returns its result.
 */
package com.lordavex.drive.helium

import android.content.Context

fun classicWire(context: Context) = HeliumSettings.classic(context, "WIRE")
