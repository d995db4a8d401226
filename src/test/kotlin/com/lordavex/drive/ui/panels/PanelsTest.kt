/*
 * Drives the dashboard's car panels under Robolectric on a 960x480dp screen: the shared touch
 * keyboard, the map embed tile, a native app tile, a web app tile and the web sign-in activity.
 * Each test composes one panel in a ComponentActivity and finds the Android View that panel hosts
 * by walking the window's view tree. It then either fires that view's callbacks by hand or clicks
 * keys by their labels. Cross-thread work is awaited by polling helpers that idle both Compose and
 * the main looper. CarEmbed, CarApps and the shell link are object-level state, so their tests
 * reset them first.
 */
package com.lordavex.drive.ui.panels

import com.lordavex.drive.launcher.installLauncherApp
import android.app.Application
import android.app.KeyguardManager
import android.graphics.SurfaceTexture
import android.os.Looper
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ApplicationProvider
import com.lordavex.drive.gate.AppCategory
import com.lordavex.drive.launcher.AppEntry
import com.lordavex.drive.launcher.CarApps
import com.lordavex.drive.launcher.CarEmbed
import com.lordavex.drive.launcher.resetShellLink
import com.lordavex.drive.mainThreadComposeRule
import com.lordavex.drive.ui.AmniMapEmbedTile
import com.lordavex.drive.ui.BindDashKeyboard
import com.lordavex.drive.ui.CarTouchKeyboard
import com.lordavex.drive.ui.DashKeyboardHost
import com.lordavex.drive.ui.DashKeyboardSpec
import com.lordavex.drive.ui.EmbeddedAppMediaTile
import com.lordavex.drive.ui.EmbeddedWebMediaTile
import com.lordavex.drive.ui.LocalDashKeyboard
import com.lordavex.drive.ui.WebAppEntry
import com.lordavex.drive.ui.WebLoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.MapAppStub
import stubs.ShellHelperStub

/** The car panels as the dashboard opens them: keyboard, Amni-Map, native app, web app, web sign-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w960dp-h480dp")
class PanelsTest {
    /**
     * The rule hosts the content in a plain ComponentActivity, and find starts its search from
     * that activity's window.
     */
    @get:Rule val rule = mainThreadComposeRule(ComponentActivity::class.java)
    private val ctx: Application = ApplicationProvider.getApplicationContext()

    /**
     * Polls what for up to 15 seconds. Each round idles Compose, then runs the main looper's
     * posted tasks, then sleeps 20 ms. On timeout it returns quietly, so the assertion after it is
     * what reports the failure.
     */
    private fun waitFor(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (System.currentTimeMillis() < end) { rule.waitForIdle(); shadowOf(Looper.getMainLooper()).idle(); if (what()) return; Thread.sleep(20) }
    }

    /**
     * Depth-first search for the first view of type: a view is tested before its children, and
     * children are visited in index order. Returns null when nothing matches.
     */
    private fun <T : View> find(type: Class<T>, v: View = rule.activity.window.decorView): T? =
        if (type.isInstance(v)) type.cast(v)
        else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(type, g.getChildAt(it)) } }

    /**
     * Clicks the node whose text is exactly this label; the click fails when no node or more than
     * one node matches.
     */
    private fun click(text: String) = rule.onNodeWithText(text).performClick()

    @Test fun keyboardTypingReachesTheBoundField() {
        // The host and the typed value are remembered across recompositions, so keys that change
        // typed do not reset the binding.
        rule.setContent {
            val host = remember { DashKeyboardHost() }
            val typed = remember { mutableStateOf("") }
            CompositionLocalProvider(LocalDashKeyboard provides host) {
                Column {
                    // Echoes the bound value as text so the result can be asserted with a node
                    // lookup.
                    Text("field:${typed.value}")
                    BindDashKeyboard(true, DashKeyboardSpec(
                        id = "t", preview = typed.value, voiceStatus = null, placeholder = "", enterLabel = "OK",
                        onText = { typed.value += it }, onBackspace = { typed.value = typed.value.dropLast(1) },
                        onEnter = {}, onClose = {},
                    ))
                    // The dashboard draws the bound spec on the shared keyboard.
                    host.active?.let { kb ->
                        CarTouchKeyboard(kb.preview, kb.voiceStatus, kb.onText, kb.onBackspace, kb.onEnter, onClose = kb.onClose)
                    }
                }
            }
        }
        // Shift is one-shot; ⌫ drops the last character; the separator key types what it shows.
        listOf("⇧", "H", "i", "x", "⌫", ".com").forEach(::click)
        // Trace: shift then H gives "H", i stays lower case, x is typed and then erased, and .com
        // is appended, so the field reads "Hi.com".
        rule.onNodeWithText("field:Hi.com").assertExists()
    }

    @Test fun mapPanelHandsItsSurfaceAndTypedSearchToCarEmbed() {
        // MapAppStub records each line the map side receives in seen. CarEmbed's shown app,
        // attachment and pulse counters are cleared first so no earlier value is read.
        val map = MapAppStub().apply { install(ctx) }
        CarEmbed.shown.value = null; CarEmbed.detach(); CarEmbed.kbPulse.value = 0; CarEmbed.voicePulse.value = 0
        rule.setContent { AmniMapEmbedTile(Modifier.size(800.dp, 400.dp), onSwitchBuiltIn = {}) }
        // The test creates a SurfaceTexture and calls the TextureView's listener itself, in place
        // of the platform's callback.
        val tv = find(TextureView::class.java)!!
        val st = SurfaceTexture(0)
        tv.surfaceTextureListener!!.onSurfaceTextureAvailable(st, 800, 480)
        // The first line the map side records must be HELLO. A SURFACE line carrying the 800x480
        // size passed to the listener must follow it.
        waitFor { "SURFACE 800x480@140" in map.seen }
        assertEquals("HELLO", map.seen.first())

        click("⌨ TYPE")
        // The query reaches the map side while it is typed: the partial "caf" line has go and
        // autoGo false. GO then sends "cafe" with both set.
        listOf("c", "a", "f", "e", "GO ↱").forEach(::click)
        waitFor { "TEXT q=cafe go=true autoGo=true" in map.seen }
        assertTrue("TEXT q=caf go=false autoGo=false" in map.seen)
        // No GO key remains on screen once GO has been pressed.
        rule.onNodeWithText("GO ↱").assertDoesNotExist()
        // Ends the surface's life through the same listener that received it.
        tv.surfaceTextureListener!!.onSurfaceTextureDestroyed(st)
    }

    @Test fun appPanelOpensTheAppThroughCarApps() {
        // CarApps talks to ShellHelperStub through the port stored in shellPort. The finally block
        // closes the media slot, resets the shell link and closes the helper even when an
        // assertion fails.
        val helper = ShellHelperStub(ctx)
        try {
            resetShellLink(); CarApps.shellPort = helper.port
            val pkg = "com.example.player"
            installLauncherApp(ctx, pkg)
            rule.setContent {
                EmbeddedAppMediaTile(AppEntry(pkg, "$pkg.Main", "Player", AppCategory.MEDIA), Modifier.size(800.dp, 400.dp),
                    onChangeApp = {}, onCloseToControls = {})
            }
            // The surface is only handed over after CarApps reports ready.
            waitFor { CarApps.ready.value }
            find(TextureView::class.java)!!.surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(0), 800, 480)
            waitFor { helper.seen.any { it.startsWith("launch") } }
            // Expects a launch line with a number, the package with its .Main activity in short
            // form, and reset=true. All lines seen are given as the failure message.
            assertTrue(helper.seen.toString(), helper.seen.any { it.matches(Regex("launch \\d+ $pkg/.Main reset=true")) })
            // CarApps.shown maps the slot name media to the package now shown there.
            assertEquals(pkg, CarApps.shown.value["media"])
        } finally { CarApps.close("media"); resetShellLink(); helper.close() }
    }

    @Test fun webPanelLoadsTheEntryAndSearchesTypedText() {
        // The tile's WebView first loads the entry's start address. Typing on the keyboard opened
        // by the Type button and pressing SEARCH then loads a results address for the typed words.
        val yt = WebAppEntry.CATALOG.first { it.id == "youtube" }
        rule.setContent { EmbeddedWebMediaTile(yt, Modifier.size(800.dp, 400.dp), onChangeApp = {}, onCloseToControls = {}) }
        val web = find(WebView::class.java)!!
        assertEquals("https://m.youtube.com", shadowOf(web).lastLoadedUrl)

        rule.onNodeWithContentDescription("Type").performClick()
        listOf("l", "o", "f", "i", "SPACE", "m", "i", "x", "SEARCH ↵").forEach(::click)
        rule.waitForIdle()
        // Trace: the keys give "lofi mix", and the space becomes a plus sign in the search_query
        // parameter.
        assertEquals("https://m.youtube.com/results?search_query=lofi+mix", shadowOf(web).lastLoadedUrl)
        // YouTube Music's package resolves to its own entry, not YouTube's.
        assertEquals("ytmusic", WebAppEntry.matchPackage("com.google.android.apps.youtube.music")?.id)
    }

    @Test fun webLoginOpensTheUrlAndPulsesOnClose() {
        // open returns true and starts an activity. That intent is built into a real
        // WebLoginActivity, whose WebView must load the given URL.
        assertTrue(WebLoginActivity.open(ctx, "https://example.org/login", "Example"))
        val started = shadowOf(ctx).nextStartedActivity
        val before = WebLoginActivity.syncPulse.value
        val c = Robolectric.buildActivity(WebLoginActivity::class.java, started).setup()
        val web = find(WebView::class.java, c.get().window.decorView)!!
        assertEquals("https://example.org/login", shadowOf(web).lastLoadedUrl)
        // finish, then pause, stop and destroy, take the activity through to the end of its
        // lifecycle. After that, syncPulse must be exactly one higher than before.
        c.get().finish(); c.pause().stop().destroy()
        assertEquals(before + 1, WebLoginActivity.syncPulse.value)

        // A locked phone gets no sign-in window.
        shadowOf(ctx.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        assertFalse(WebLoginActivity.open(ctx, "https://example.org/login", "Example"))
    }
}
