package com.lordavex.drive.ui

// Expand: state toggle only, handed to the caller.
internal class MapCardExpand(
    private val onToggleExpand: () -> Unit,
) : Function0<Unit> {
    override fun invoke() {
        // No state is kept here; the caller decides what expanding means.
        onToggleExpand()
    }
}
