/*
 * Describes one app activity by package, activity name, label and AppCategory.
 */
package com.lordavex.drive.launcher

import com.lordavex.drive.gate.AppCategory

data class AppEntry(
    val packageName: String,
    val activityName: String,
    val label: String,
    val category: AppCategory,
)
