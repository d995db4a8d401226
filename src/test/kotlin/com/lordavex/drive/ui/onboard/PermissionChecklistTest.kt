/*
 * Drives the permission checklist against the real guide items, capturing runtime permission
 * requests instead of showing system dialogs. The host's tick counter is bumped after a grant,
 * which makes the list re-read permission state; the test mimics this after granting location
 * through Robolectric. Skip and unskip are checked through PermissionGuide.isSkipped, so the skip
 * state must persist outside the composable. The tall screen qualifier keeps every row composed
 * and on screen.
 */
package com.lordavex.drive.ui.onboard

import android.Manifest
import android.app.Application
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.lordavex.drive.mainThreadComposeRule
import com.lordavex.drive.ui.PermissionGuide
import com.lordavex.drive.ui.PermissionGuideList
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w900dp-h2000dp") // every row on screen
class PermissionChecklistTest {
    @get:Rule val compose = mainThreadComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun grantNextAsksLocationThenSkipAndUnskipARow() {
        // Each request's permission array is captured here, so no dialog is launched.
        val asked = mutableListOf<Array<String>>()
        // The list rereads granted state when this value changes; nothing else tells it that a
        // dialog returned.
        val tick = mutableIntStateOf(0)
        compose.setContent { PermissionGuideList(tick.intValue, onRuntime = { asked += it }) }
        // Counts come from the guide itself, so the expected text follows any change to its item
        // list.
        val total = PermissionGuide.items().size
        // Nothing is granted at start: 0 done and every item left.
        compose.onNodeWithText("0 OF $total DONE · $total LEFT").assertExists()

        compose.onNodeWithText("GRANT NEXT →").performClick()
        // single() also proves GRANT NEXT asked exactly once, with the location row's permissions.
        assertArrayEquals(PermissionGuide.runtimePerms(PermissionGuide.Id.LOCATION), asked.single())
        // The OS grants it; the host bumps the tick when the dialog returns.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Without this bump the row would keep showing as pending.
        tick.intValue++
        compose.onNodeWithText("✓ DONE").assertExists()
        // One done, one fewer left.
        compose.onNodeWithText("1 OF $total DONE · ${total - 1} LEFT").assertExists()

        // Skip the next pending row, then take the skip back.
        val second = PermissionGuide.items()[1].id
        // With location done, the first SKIP button belongs to the next pending row, the guide's
        // second item.
        compose.onAllNodesWithText("⊘ SKIP").onFirst().performClick()
        compose.waitForIdle()
        // The skip is stored where PermissionGuide can read it back with the application context.
        assertTrue(PermissionGuide.isSkipped(app, second))
        // A skipped row counts neither as done nor as left: one done, total − 2 left.
        compose.onNodeWithText("1 OF $total DONE · ${total - 2} LEFT").assertExists()
        compose.onAllNodesWithText("⊘ SKIPPED").onLast().performClick() // the button, after the row tag
        compose.waitForIdle()
        // Tapping SKIPPED again clears the stored skip.
        assertFalse(PermissionGuide.isSkipped(app, second))
    }
}
