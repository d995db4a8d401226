/*
 * Persists the second value of PATHS[i] as the path mode; i must be a valid index.
 */
package com.lordavex.drive.helium

import com.lordavex.drive.AmniDriveApp

suspend fun setPathModeAt(app: AmniDriveApp, i: Int) = app.configStore.setAaPathMode(HeliumSettings.PATHS[i].second)
