package com.lordavex.drive

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.platform.ViewRootForTest
import androidx.test.core.app.ApplicationProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * The README's start command: starts the app as Android does (the manifest's Application, then
 * MainActivity from its launcher intent) with Robolectric as its host, lets it run, prints the
 * texts on screen and writes a PNG of the window. Not a test: surefire runs it only when named.
 *
 *   mvn -o test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false \
 *       -Dstart.seconds=3 -Dstart.action=com.lordavex.drive.action.OPEN_NAV \
 *       -Dstart.extras=amni_open_walkthrough=false -Dstart.png=target/start.png \
 *       -Dstart.qualifiers=w960dp-h540dp-land
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        System.getProperty("start.qualifiers")?.takeIf { it.isNotBlank() }?.let { RuntimeEnvironment.setQualifiers(it) }
        val ctx = ApplicationProvider.getApplicationContext<AmniDriveApp>()
        val intent = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)!!
        System.getProperty("start.action")?.takeIf { it.isNotBlank() }?.let { intent.action = it }
        System.getProperty("start.extras").orEmpty().split(',').filter { '=' in it }.forEach {
            val (k, v) = it.split('=', limit = 2)
            when (v) {
                "true", "false" -> intent.putExtra(k, v.toBoolean())
                else -> intent.putExtra(k, v)
            }
        }
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val seconds = System.getProperty("start.seconds", "3").toLong()
        repeat((seconds * 10).toInt()) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }

        val root = activity.window.decorView
        println("== texts on screen")
        texts(root).forEach { println(it) }
        val bmp = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        val png = File(System.getProperty("start.png", "target/start.png"))
        png.absoluteFile.parentFile.mkdirs()
        png.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== screenshot ${png.absolutePath} (${bmp.width}x${bmp.height})")
    }

    /** The texts of every Compose root in the view tree, in semantics order. */
    private fun texts(v: android.view.View): List<String> {
        val out = mutableListOf<String>()
        if (v is ViewRootForTest) collect(v.semanticsOwner.unmergedRootSemanticsNode, out)
        if (v is android.view.ViewGroup) for (i in 0 until v.childCount) out += texts(v.getChildAt(i))
        return out
    }

    private fun collect(n: SemanticsNode, out: MutableList<String>) {
        n.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
        n.config.getOrNull(SemanticsProperties.EditableText)?.let { out += it.text }
        n.children.forEach { collect(it, out) }
    }
}
