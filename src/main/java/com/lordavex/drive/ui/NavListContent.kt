/*
 * Composable in a BoxScope that simply invokes the supplied nav-list content.
 */
package com.lordavex.drive.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable

/** Render the nav list. */
@Composable
fun BoxScope.NavListContent(
    navList: @Composable () -> Unit,
) {
    navList()
}
