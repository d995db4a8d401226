/*
 * Checks that a name typed into UserNameField is cut to 24 characters, published through
 * UserProfile.name and written to storage, so that UserProfile.load returns the same text.
 */
package com.lordavex.drive.ui.onboard

import android.content.Context
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.lordavex.drive.mainThreadComposeRule
import com.lordavex.drive.profile.UserProfile
import com.lordavex.drive.ui.UserNameField
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UserNameTest {
    @get:Rule val compose = mainThreadComposeRule()
    private val ctx = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun typedNameIsKeptAndCutTo24() {
        compose.setContent { UserNameField() }
        // The field is found by its hint text. The 37-character input keeps only its first 24
        // characters, so it ends partway through its fourth word.
        compose.onNodeWithText("Leave blank for just \"Good morning\"").performTextInput("Ada Lovelace of the Analytical Engine")
        compose.waitForIdle()
        assertEquals("Ada Lovelace of the Anal", UserProfile.name.value)
        // Read back from storage, as the next start would.
        assertEquals("Ada Lovelace of the Anal", UserProfile.load(ctx))
    }
}
