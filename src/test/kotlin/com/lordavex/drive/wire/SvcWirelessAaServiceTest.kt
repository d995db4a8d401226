/*
 * Covers both ways WirelessAaService reaches a car. Over Bluetooth, the test grabs the service's
 * RFCOMM listening socket and connects a fake car. It answers the phone's Wi-Fi info request and
 * simulates the network becoming available, expecting a connect-status frame back. Over TCP, it
 * runs a session against AaHeadUnitStub until four channels open, then drops the link and waits
 * for both the session and CarLink's link type to end.
 */
package com.lordavex.drive.wire

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothServerSocket
import android.net.ConnectivityManager
import androidx.test.core.app.ApplicationProvider
import java.util.concurrent.atomic.AtomicReference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetwork
import stubs.AaHeadUnitStub

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SvcWirelessAaServiceTest {
    /**
     * Polls every 20 ms for up to 20 s until get returns non-null and hands that value back, so a
     * caller waits and fetches in one step.
     */
    private fun <T> waitFor(what: String, get: () -> T?): T {
        val deadline = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < deadline) { get()?.let { return it }; Thread.sleep(20) }
        throw AssertionError("timed out: $what")
    }

    @Test fun rfcommSetupParsesWifiInfoAndJoinsTheCarNetwork() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(app.getSystemService(BluetoothManager::class.java)!!.adapter).setEnabled(true)
        WirelessAaService.start(app)
        val ctl = Robolectric.buildService(WirelessAaService::class.java, shadowOf(app).nextStartedService).create()
        try {
            // rfcommServer is private, so reflection reads the AtomicReference the service fills
            // once it is listening.
            @Suppress("UNCHECKED_CAST")
            val ref = WirelessAaService::class.java.getDeclaredField("rfcommServer").apply { isAccessible = true }
                .get(ctl.get()) as AtomicReference<BluetoothServerSocket?>
            val server = waitFor("rfcomm listen") { ref.get() }
            val car = app.getSystemService(BluetoothManager::class.java)!!.adapter.getRemoteDevice("00:11:22:33:44:55")
            // deviceConnected makes the listening socket accept the fake car; the sink holds what
            // the phone writes, and the feeder holds what it will read.
            val sock = shadowOf(server).deviceConnected(car)
            val fromPhone = shadowOf(sock).outputStreamSink
            val toPhone = shadowOf(sock).inputStreamFeeder

            assertEquals(WirelessAaProto.MSG_WIFI_INFO_REQUEST, WirelessAaProto.readFrame(fromPhone)!!.msgId)
            WirelessAaProto.writeFrame(toPhone, WirelessAaProto.MSG_WIFI_INFO_RESPONSE,
                AaPb.cat(AaPb.str(1, "CarAP"), AaPb.str(2, "passphrase1"), AaPb.u32(4, WirelessAaProto.SEC_WPA2_PERSONAL)))
            val cm = shadowOf(app.getSystemService(ConnectivityManager::class.java))
            // After the Wi-Fi info answer a network callback appears; it is captured so the join
            // can be simulated through onAvailable.
            val cb = waitFor("network request") { cm.networkCallbacks.firstOrNull() }
            assertEquals("CarAP", WirelessAaService.state.value.ssid)
            cb.onAvailable(ShadowNetwork.newInstance(7))

            val status = WirelessAaProto.readFrame(fromPhone)!!
            assertEquals(WirelessAaProto.MSG_WIFI_CONNECT_STATUS, status.msgId)
            assertEquals(0, status.payload.last().toInt())
        } finally {
            ctl.destroy()
        }
    }

    @Test fun connectTcpRunsASessionWithTheCarAndItsLossEndsIt() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val hu = AaHeadUnitStub()
        WirelessAaService.connectTcp(app, "127.0.0.1", hu.listen())
        val ctl = Robolectric.buildService(WirelessAaService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)
        try {
            // takeIf turns fewer than four opened channels into null, so waitFor keeps polling.
            waitFor("channels opened ${hu.log}") { hu.opened.takeIf { it.size >= 4 } }
            assertTrue(hu.tlsUp)
            assertEquals(2, CarLink.type.value)
            hu.drop()
            waitFor("session end") { WirelessAaService.state.value.phase.takeIf { it.startsWith("Session ended") } }
            // The session thread clears the link state just after it publishes the phase.
            waitFor("link state back to 0") { CarLink.type.value.takeIf { it == 0 } }
        } finally {
            // Dropped again in finally so the stub's link ends even when a wait times out first.
            hu.drop()
            ctl.destroy()
        }
    }
}
