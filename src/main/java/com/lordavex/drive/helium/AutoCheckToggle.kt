/*
 * Passes this context and the switch value to OtaUpdater.setAutoCheckEnabled.
 */
package com.lordavex.drive.helium

import android.content.Context
import com.lordavex.drive.update.OtaUpdater

internal suspend fun Context.autoCheckToggle(z: Boolean) = OtaUpdater.setAutoCheckEnabled(this, z)
