/*
 * Writes settings through ConfigStore's setters and reads them back from the first value of its
 * config flow. The tests also cover how the Android Auto path mode is normalised and check that
 * the gate-off default is applied only once.
 */
package com.lordavex.drive.config

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// A plain Application, so no app start writes to the store while a test runs.
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ConfigStoreTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Built on the context's process-wide dataStore, the same one clear() empties.
     */
    private val store = ConfigStore(ctx)

    // The store lives as long as the process, so each test starts from an empty one.
    @Before fun clear() = runBlocking { ctx.dataStore.edit { it.clear() }; Unit }

    @Test
    fun settingsWrittenAreReadBackFromTheFlow() = runBlocking {
        store.setThreshold(3.5f)
        store.setCarMac("AA:BB:CC:DD:EE:FF")
        store.setVoiceNav(false)
        store.setOnboardingCompleted(true)
        // first() takes the flow's current value after all four writes have finished.
        val c = store.config.first()
        assertEquals(3.5f, c.movingThresholdMps)
        assertEquals("AA:BB:CC:DD:EE:FF", c.carBtMac)
        assertFalse(c.voiceNav)
        assertTrue(c.onboardingCompleted)
    }

    @Test
    fun aaPathIsNormalisedOnWrite() = runBlocking {
        // Case is ignored, and an unknown value falls back to PATH_AUTO.
        store.setAaPathMode("GEARHEAD")
        assertEquals(DriveConfig.PATH_RIDE, store.config.first().aaPathMode)
        store.setAaPathMode("Host")
        assertEquals(DriveConfig.PATH_OWN, store.config.first().aaPathMode)
        store.setAaPathMode("typo")
        assertEquals(DriveConfig.PATH_AUTO, store.config.first().aaPathMode)
    }

    @Test
    fun gateOffDefaultResetsOnceThenLeavesUserChoice() = runBlocking {
        store.setMaster(true)
        store.setDriver(true)
        // The first call turns both gates off even though they were just set on.
        store.applyGateOffDefaultOnce()
        store.config.first().let { assertFalse(it.masterGateEnabled); assertFalse(it.driverGateEnabled) }
        store.setMaster(true)
        // A second call leaves the master gate as the user set it again.
        store.applyGateOffDefaultOnce()
        assertTrue(store.config.first().masterGateEnabled)
    }
}
