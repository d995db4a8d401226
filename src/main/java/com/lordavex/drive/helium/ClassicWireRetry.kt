/*
 * Makes the same HeliumSettings.classic call with "WIRE" as classicWire, returning its result.
 */
package com.lordavex.drive.helium

import android.content.Context

fun classicWireRetry(context: Context) = HeliumSettings.classic(context, "WIRE")
