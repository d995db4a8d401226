/*
 * Checks how speed samples become drive states and how the gate turns a launch request into allow,
 * confirm and warn flags. One test runs a scripted speed series through MotionMonitor, next to the
 * car-property, GPS and manual sources, and collects its first four states. A second test drives
 * MotionClassifier directly, one sample at a time, to pin down stop debouncing, the accuracy
 * cut-off and how gear park takes precedence. The third test builds a GateInput with GateResolver,
 * then varies one field at a time and reads GateManager.decide.
 */
package com.lordavex.drive.gate

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.lordavex.drive.config.DriveConfig
import com.lordavex.drive.display.DisplayRole
import com.lordavex.drive.gate.speed.CarPropertyMotionSource
import com.lordavex.drive.gate.speed.GpsMotionSource
import com.lordavex.drive.gate.speed.ManualMotionSource
import com.lordavex.drive.gate.speed.MotionClassifier
import com.lordavex.drive.gate.speed.MotionMonitor
import com.lordavex.drive.gate.speed.MotionSample
import com.lordavex.drive.gate.speed.MotionSource
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MotionAndGateTest {

    /**
     * Every sample gets 0L as its last argument, and acc and gear stay null unless given, so only
     * the fields a case names vary.
     */
    private fun sample(speed: Float?, acc: Float? = null, gear: Boolean? = null) = MotionSample(speed, acc, gear, 0L)

    @Test
    fun speedSeriesThroughMonitorGivesMovingThenParked() = runBlocking {
        val manual = ManualMotionSource()
        // After its five speeds, this source switches the shared manual source to parked. 3.0
        // gives MOVING, and 0.2 then 0.1 give IDLING on the second slow sample, as in the
        // classifier test below. The final setParked(true) supplies PARKED.
        val series = object : MotionSource {
            override val id = "series"
            override fun samples() = flow {
                for (s in listOf(0.5f, 3.0f, 0.2f, 0.1f, 0.0f)) emit(sample(s))
                manual.setParked(true)
            }
        }
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        // take(4) ends collection once four states have arrived, so the test finishes without
        // waiting for the monitor's flow to complete.
        val states = MotionMonitor(listOf(CarPropertyMotionSource(ctx), GpsMotionSource(ctx), series, manual)).state().take(4).toList()
        assertEquals(listOf(DriveState.UNKNOWN, DriveState.MOVING, DriveState.IDLING, DriveState.PARKED), states)
    }

    @Test
    fun classifierDebouncesStopsAndDistrustsPoorAccuracy() {
        val c = MotionClassifier()
        assertEquals(DriveState.MOVING, c.update(sample(2f)))
        assertEquals(DriveState.MOVING, c.update(sample(1.8f)))
        // The first zero after movement is held as MOVING, and only a second consecutive zero
        // gives IDLING.
        assertEquals(DriveState.MOVING, c.update(sample(0f)))
        assertEquals(DriveState.IDLING, c.update(sample(0f)))
        // An accuracy of 6 is rejected and gives UNKNOWN, while 5 is accepted at the same speed,
        // so the cut-off lies between them.
        assertEquals(DriveState.UNKNOWN, c.update(sample(9f, acc = 6f)))
        assertEquals(DriveState.MOVING, c.update(sample(9f, acc = 5f)))
        // Gear park wins at any speed and survives a sample with no signal.
        assertEquals(DriveState.PARKED, c.update(sample(20f, gear = true)))
        assertEquals(DriveState.PARKED, c.update(sample(null)))
        // After park, one slow sample is enough for IDLING.
        assertEquals(DriveState.IDLING, c.update(sample(0.3f, gear = false)))
    }

    @Test
    fun gateDecidesFromCategoryDisplayPolicyMasterDriveStateAndPassenger() {
        // With the driver gate off, the expected results put PRIMARY_DRIVER and CLUSTER in
        // UNGATED, while REAR_PASSENGER stays GATED.
        val cfg = DriveConfig(masterGateEnabled = true, driverGateEnabled = false, rearGateEnabled = true)
        val rear = GateResolver.input(AppCategory.VIDEO, DisplayRole.REAR_PASSENGER, DriveState.MOVING, cfg, false)
        assertEquals(GatePolicy.GATED, rear.policy)
        assertEquals(GatePolicy.UNGATED, GateResolver.policyFor(DisplayRole.PRIMARY_DRIVER, cfg))
        assertEquals(GatePolicy.UNGATED, GateResolver.policyFor(DisplayRole.CLUSTER, cfg))
        // The flags are packed in the order allow, requiresConfirm, warn, and every expected list
        // below reads in that order.
        val flags = { i: GateInput -> GateManager.decide(i).let { listOf(it.allow, it.requiresConfirm, it.warn) } }
        // Distracting, on a gated display, master on, not parked: refused until a passenger confirms.
        assertEquals(listOf(false, true, false), flags(rear))
        // IDLING still counts as not parked, so the result is the same as MOVING.
        assertEquals(listOf(false, true, false), flags(rear.copy(driveState = DriveState.IDLING)))
        assertTrue(GateManager.decide(rear).reason.isNotBlank())
        // A confirmed passenger is let through, but the decision carries a warning.
        assertEquals(listOf(true, false, true), flags(rear.copy(passengerConfirmed = true)))
        // Any one of these lifts the gate.
        listOf(rear.copy(driveState = DriveState.PARKED), rear.copy(category = AppCategory.MEDIA),
            rear.copy(policy = GatePolicy.UNGATED), rear.copy(masterEnabled = false))
            .forEach { assertEquals(listOf(true, false, false), flags(it)) }
    }
}
