/*
 * Stores the given string under this app's package name in the shared map, replacing any earlier
 * value.
 */
package com.lordavex.drive.ui

import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.lordavex.drive.launcher.AppEntry

internal class SetMediaStandIn(private val standIn: SnapshotStateMap<String, String>, private val ea: AppEntry) : Function1<String, Unit> {
    override fun invoke(it: String) {
        standIn[ea.packageName] = it
    }
}
