/*
 * Fakes an attached, permitted USB accessory through Robolectric's UsbManager shadow. It asks
 * AoaProbeService to claim it, then polls the probe log files until they record OPENED together
 * with the accessory's model.
 */
package com.lordavex.drive.wire

import android.app.Application
import android.hardware.usb.UsbAccessory
import android.hardware.usb.UsbManager
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SvcAoaProbeServiceTest {
    @Test fun claimOpensTheAttachedAccessory() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val s = ClassParameter.from(String::class.java, "x")
        // UsbAccessory has no public constructor, so reflection builds one from six strings; the
        // second, Head Unit, is the model the log must echo.
        val acc = ReflectionHelpers.callConstructor(UsbAccessory::class.java,
            ClassParameter.from(String::class.java, "Car Maker"), ClassParameter.from(String::class.java, "Head Unit"),
            s, ClassParameter.from(String::class.java, "1.0"), s, ClassParameter.from(String::class.java, "SN1"))
        val usb = shadowOf(app.getSystemService(UsbManager::class.java))
        usb.setAttachedUsbAccessory(acc)
        usb.grantPermission(acc)

        AoaProbeService.claim(app)
        val started = shadowOf(app).nextStartedService
        val ctl = Robolectric.buildService(AoaProbeService::class.java, started).create()
        // Building the controller used the first started intent; the next one queued is the one
        // delivered to onStartCommand.
        ctl.withIntent(shadowOf(app).nextStartedService).startCommand(0, 1)

        val log = File(app.filesDir, "aoa_probe")
        val deadline = System.currentTimeMillis() + 15_000
        // Joins every probe- file in the aoa_probe folder; listFiles gives null while the folder
        // is missing, and that reads as empty text.
        fun logText() = log.listFiles()?.filter { it.name.startsWith("probe-") }?.joinToString("") { it.readText() } ?: ""
        while (System.currentTimeMillis() < deadline && !logText().contains("OPENED")) Thread.sleep(50)
        val text = logText()
        assertTrue(text, text.contains("OPENED") && text.contains("model=Head Unit"))
        ctl.destroy()
    }
}
