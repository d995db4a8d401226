/*
 * Starts CarEngine by passing the given context to its turnOn call.
 */
package com.lordavex.drive.helium

import android.content.Context
import com.lordavex.drive.launcher.CarEngine

fun heliumWireCarEngine(ctx: Context) { CarEngine.turnOn(ctx) }
