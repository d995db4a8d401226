/*
 * Checks AutoLaunchPolicy's pure rules: which trigger each settings switch allows, how a Bluetooth
 * device qualifies, what counts as a car accessory, and how Gate spaces launches by rearm and
 * cooldown.
 */
package com.lordavex.drive.auto

import com.lordavex.drive.auto.AutoLaunchPolicy.Trigger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AutoLaunchPolicyTest {
    private fun opts(car: Boolean = false, power: Boolean = false, chosen: Boolean = false, mac: String = "") =
        AutoLaunchPolicy.Opts(car, power, chosen, mac)

    @Test fun powerAndCarTriggersFollowTheirSwitches() {
        assertTrue(AutoLaunchPolicy.allows(Trigger.POWER, opts(power = true)))
        assertFalse(AutoLaunchPolicy.allows(Trigger.POWER, opts(car = true)))
        assertTrue(AutoLaunchPolicy.allows(Trigger.USB_CAR, opts(car = true)))
        assertFalse(AutoLaunchPolicy.allows(Trigger.ANDROID_AUTO, opts(power = true)))
    }

    @Test fun bluetoothCountsOnlyTheChosenDeviceElseCarAudio() {
        val mac = "AA:BB:CC:DD:EE:FF"
        // The device address is matched regardless of case when the chosen-device switch is on.
        assertTrue(AutoLaunchPolicy.allows(Trigger.BLUETOOTH, opts(chosen = true, mac = mac), mac.lowercase(), 0))
        // With an address stored, another car-audio device does not count, even with the car
        // switch on.
        assertFalse(AutoLaunchPolicy.allows(Trigger.BLUETOOTH, opts(car = true, mac = mac), "11:22:33:44:55:66", AutoLaunchPolicy.BT_CLASS_CAR_AUDIO))
        assertFalse(AutoLaunchPolicy.allows(Trigger.BLUETOOTH, opts(mac = mac), mac, 0))
        // With no stored address, any car-audio device counts under the car switch.
        assertTrue(AutoLaunchPolicy.allows(Trigger.BLUETOOTH, opts(car = true), "x", AutoLaunchPolicy.BT_CLASS_CAR_AUDIO))
        assertFalse(AutoLaunchPolicy.allows(Trigger.BLUETOOTH, opts(car = true)))
    }

    @Test fun carAccessoryIsAndroidAutoFromAndroid() {
        // The maker is matched regardless of case, and a missing model never counts.
        assertTrue(AutoLaunchPolicy.isCarAccessory("android", "Android Auto"))
        assertFalse(AutoLaunchPolicy.isCarAccessory("Acme", "Android Auto"))
        assertFalse(AutoLaunchPolicy.isCarAccessory("Android", null))
    }

    @Test fun gateNeedsARealDisconnectAndKeepsTheCooldown() {
        val g = AutoLaunchPolicy.Gate(cooldownMs = 1_000, rearmMs = 100)
        val launches = listOf(
            g.connected(Trigger.POWER, 0),          // first connect fires
            g.connected(Trigger.POWER, 5_000),      // no disconnect: still disarmed
            g.also { it.disconnected(Trigger.POWER, 5_000) }.connected(Trigger.POWER, 5_050), // blip under rearm
            g.also { it.disconnected(Trigger.POWER, 6_000) }.connected(Trigger.POWER, 6_200), // rearmed
            g.connected(Trigger.USB_CAR, 6_500),    // other trigger inside the cooldown
            g.connected(Trigger.USB_CAR, 7_300),    // after the cooldown
        )
        // Traced: 0 fires; 5000 had no disconnect; 5050 is 50 ms after a disconnect, under the 100
        // ms rearm; 6200 is 200 ms after one and well past the cooldown; USB_CAR at 6500 is 300 ms
        // after that launch, inside the shared 1000 ms cooldown; 7300 is 1100 ms after it.
        assertEquals(listOf(true, false, false, true, false, true), launches)
    }
}
