/*
 * Tests CarEngine's setup steps. With Shizuku absent the step is NO_SHIZUKU, and tapping opens the
 * store page for Shizuku. Once the package is installed, refresh gives OFF with a START button,
 * heliumWireCarEngine moves the step to STARTING, and it becomes RUNNING once a ShellHelperStub
 * answers on CarApps.shellPort. stepRules checks the pure mapping directly: ready wins over
 * everything, then starting, and otherwise the Shizuku flag chooses between OFF and NO_SHIZUKU.
 */
package com.lordavex.drive.launcher

import android.app.Application
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import androidx.test.core.app.ApplicationProvider
import com.lordavex.drive.helium.heliumWireCarEngine
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.ShellHelperStub

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CarEngineTest {
    private val ctx: Application = ApplicationProvider.getApplicationContext()

    private fun waitFor(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!what() && System.currentTimeMillis() < end) Thread.sleep(20)
    }

    @Test fun engineStepsFollowShizukuAndTheHelper() {
        // The port is closed straight after it is chosen, so no helper answers while the earlier
        // steps are checked.
        ServerSocketFree().use { free -> CarApps.shellPort = free }
        resetShellLink()
        CarEngine.init(ctx)
        CarEngine.refresh(ctx)
        assertEquals(CarEngine.Step.NO_SHIZUKU, CarEngine.step.value)
        // Its button opens the store page for Shizuku.
        CarEngine.tap(ctx)
        assertEquals("market://details?id=moe.shizuku.privileged.api",
            shadowOf(ctx).nextStartedActivity.data.toString())

        // Installing a package under Shizuku's name through Robolectric is all that refresh needs
        // to see it as present.
        shadowOf(ctx.packageManager).installPackage(PackageInfo().apply {
            packageName = "moe.shizuku.privileged.api"
            applicationInfo = ApplicationInfo().apply { packageName = "moe.shizuku.privileged.api" }
        })
        CarEngine.refresh(ctx)
        assertEquals(CarEngine.Step.OFF, CarEngine.step.value)
        assertEquals("START", CarEngine.step.value.button)

        // Turning it on waits for the helper; once it answers the engine is RUNNING.
        heliumWireCarEngine(ctx)
        assertEquals(CarEngine.Step.STARTING, CarEngine.step.value)
        // The stub is started only after STARTING has been observed, and shellPort is pointed at
        // it so the engine can reach the helper.
        ShellHelperStub().use { helper ->
            CarApps.shellPort = helper.port
            waitFor { CarEngine.step.value == CarEngine.Step.RUNNING }
            assertEquals(CarEngine.Step.RUNNING, CarEngine.step.value)
            // The link is reset while the stub is still open, before use closes it.
            resetShellLink()
        }
    }

    @Test fun stepRules() {
        // ready=true gives RUNNING even while starting is also true.
        assertEquals(CarEngine.Step.RUNNING, CarEngine.stepFor(ready = true, starting = true, shizuku = false))
        assertEquals(CarEngine.Step.STARTING, CarEngine.stepFor(ready = false, starting = true, shizuku = false))
        assertEquals(CarEngine.Step.NO_SHIZUKU, CarEngine.stepFor(ready = false, starting = false, shizuku = false))
        assertEquals(CarEngine.Step.OFF, CarEngine.stepFor(ready = false, starting = false, shizuku = true))
    }

    // A loopback port nobody listens on once closed.
    private class ServerSocketFree : AutoCloseable {
        /**
         * Binding port 0 with a backlog of 1 on loopback reserves a free local port.
         */
        private val s = java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())
        val port = s.localPort
        override fun close() = s.close()
        /**
         * Runs f with the port and then closes the socket, so f receives a port that is free but
         * unanswered.
         */
        fun <T> use(f: (Int) -> T): T = try { f(port) } finally { close() }
    }
}
