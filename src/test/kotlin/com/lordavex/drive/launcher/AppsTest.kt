/*
 * Covers three areas: DriveController listing launchable apps with their categories,
 * AppClassifier's precedence of name tokens over the system category, and where launches land. The
 * launch test adds a public display through ShadowDisplayManager. It checks that launchRear passes
 * that display id in the start options, and that ungated or default launches carry no options. A
 * last case shows a package that is not installed makes the launch return false.
 */
package com.lordavex.drive.launcher

import android.app.Application
import android.content.pm.ApplicationInfo
import androidx.test.core.app.ApplicationProvider
import com.lordavex.drive.DriveController
import com.lordavex.drive.config.ConfigStore
import com.lordavex.drive.config.DriveConfig
import com.lordavex.drive.gate.AppCategory
import com.lordavex.drive.gate.DriveState
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDisplayManager

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AppsTest {
    private val ctx: Application = ApplicationProvider.getApplicationContext()

    @Test fun loadListsLaunchableAppsWithCategories() = runBlocking {
        installLauncherApp(ctx, "com.example.tunes", "Tunes", ApplicationInfo.CATEGORY_AUDIO)
        installLauncherApp(ctx, "com.example.atlas", "Atlas", ApplicationInfo.CATEGORY_MAPS)
        installLauncherApp(ctx, "org.videolan.vlc", "VLC")
        installLauncherApp(ctx, "com.example.netflix", "Netflix")
        val apps = DriveController(ctx, ConfigStore(ctx)).apps()
        // The four apps come back ordered as listed, whatever order they were installed in.
        assertEquals(listOf("com.example.atlas", "com.example.netflix", "com.example.tunes", "org.videolan.vlc"),
            apps.map { it.packageName })
        // VLC's name says video, but as a known audio app it is MEDIA.
        assertEquals(listOf(AppCategory.NAV, AppCategory.VIDEO, AppCategory.MEDIA, AppCategory.MEDIA), apps.map { it.category })
    }

    @Test fun classifierTokensBeforeSystemCategory() {
        // Video is checked first, browsers before nav; tokens win over the OS category.
        assertEquals(AppCategory.VIDEO, AppClassifier.classify("com.google.android.youtube.music", ApplicationInfo.CATEGORY_AUDIO))
        // The package name contains both a browser token and a maps token. INTERACTIVE wins, and a
        // category of -1 adds nothing.
        assertEquals(AppCategory.INTERACTIVE, AppClassifier.classify("com.chrome.maps", -1))
        // The messenger token gives COMMS, even though the system says GAME.
        assertEquals(AppCategory.COMMS, AppClassifier.classify("org.thoughtcrime.signal", ApplicationInfo.CATEGORY_GAME))
        // With no token matching, the SOCIAL category alone decides, giving INTERACTIVE.
        assertEquals(AppCategory.INTERACTIVE, AppClassifier.classify("com.example.feed", ApplicationInfo.CATEGORY_SOCIAL))
        // With neither a token nor a category, the result falls back to SAFE.
        assertEquals(AppCategory.SAFE, AppClassifier.classify("com.example.notes", ApplicationInfo.CATEGORY_UNDEFINED))
    }

    @Test fun launchTargetsAPublicDisplayElseTheDefault() {
        installLauncherApp(ctx, "com.example.tunes", "Tunes")
        val entry = AppEntry("com.example.tunes", "com.example.tunes.Main", "Tunes", AppCategory.MEDIA)
        // addDisplay returns the new display's id, which the launch options are expected to carry.
        val rear = ShadowDisplayManager.addDisplay("w800dp-h480dp")
        val inst = shadowOf(ctx)

        val controller = DriveController(ctx, ConfigStore(ctx))
        assertTrue(controller.launchRear(entry))
        val onRear = inst.nextStartedActivityForResult
        // Either a package or a component on the intent counts as targeting Tunes.
        assertEquals("com.example.tunes", onRear.intent.`package` ?: onRear.intent.component?.packageName)
        assertEquals(rear, android.app.ActivityOptions.fromBundle(onRear.options).launchDisplayId)

        // Gate off: allowed, and launched with no display choice.
        assertTrue(controller.onLaunch(entry, DriveConfig(), DriveState.PARKED, passenger = false).allow)
        assertNull(inst.nextStartedActivityForResult.options)

        // Display 4242 matches no display, so the launch still succeeds but without display
        // options.
        assertTrue(AppLauncher(ctx).launch(entry, 4242))
        assertNull(inst.nextStartedActivityForResult.options)

        // A package that is not installed makes launch return false, even with a valid display.
        assertFalse(AppLauncher(ctx).launch(entry.copy(packageName = "com.example.absent"), rear))
    }
}
