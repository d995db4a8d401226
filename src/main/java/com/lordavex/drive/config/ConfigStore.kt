/*
 * Persists the drive settings in a Preferences DataStore and exposes them as a Flow of
 * DriveConfig. Readers collect config, which rebuilds a whole DriveConfig from each stored
 * snapshot and gives each absent key a fixed default. Writers call the suspend setters; each runs
 * its own edit through write, and the flow then emits the updated snapshot. Reads and writes share
 * the private keys in the companion object, and applyGateOffDefaultOnce is a one-shot migration
 * guarded by a stored marker flag.
 */
package com.lordavex.drive.config

import android.content.Context
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * The top-level delegate yields one DataStore per process for the "drive_config" file; DataStore
 * does not allow two active instances on the same file, so every ConfigStore must reach it through
 * this property.
 */
internal val Context.dataStore by preferencesDataStore("drive_config")

class ConfigStore(private val context: Context) {

    // A key that has never been written falls back to the default beside it; for example, an empty
    // store gives a passenger timeout of 30 × 60,000 = 1,800,000 ms and both gates off.
    val config: Flow<DriveConfig> = context.dataStore.data.map { p ->
        DriveConfig(
            masterGateEnabled = p[MASTER] ?: false,
            driverGateEnabled = p[DRIVER] ?: false,
            rearGateEnabled = p[REAR] ?: false,
            movingThresholdMps = p[THRESH] ?: 1.8f,
            passengerConfirmTimeoutMs = p[TIMEOUT] ?: 30L * 60_000L,
            autoRouteRearDisplay = p[AUTOROUTE] ?: true,
            autoStartOnPower = p[AUTOPOWER] ?: false,
            autoStartOnBluetooth = p[AUTOBT] ?: false,
            carBtMac = p[CARMAC] ?: "",
            autoEnterCarMode = p[CARMODE] ?: true,
            autoStartOnCar = p[AUTOCAR] ?: true,
            aaPathMode = DriveConfig.normalizePath(p[AAPATH]),
            meshBridgeEnabled = p[MESH] ?: true,
            voiceNav = p[VOICENAV] ?: true,
            msgBanner = p[MSGBANNER] ?: true,
            msgAutoRead = p[MSGREAD] ?: true,
            huFullscreen = p[HUFULL] ?: true,
            onboardingCompleted = p[ONBOARDED] ?: false,
            parkWhileStationary = p[PARK_STATIONARY] ?: false,
            allowFreeNavWhileMoving = p[FREE_NAV] ?: false,
        )
    }

    // Each setter is a separate edit transaction, so changing several settings one after another
    // produces several flow emissions rather than one.
    suspend fun setMaster(v: Boolean)       = write { it[MASTER] = v }
    suspend fun setDriver(v: Boolean)       = write { it[DRIVER] = v }
    suspend fun setRear(v: Boolean)         = write { it[REAR] = v }
    suspend fun setThreshold(v: Float)      = write { it[THRESH] = v }
    suspend fun setAutoRoute(v: Boolean)    = write { it[AUTOROUTE] = v }
    suspend fun setAutoPower(v: Boolean)    = write { it[AUTOPOWER] = v }
    suspend fun setAutoBt(v: Boolean)       = write { it[AUTOBT] = v }
    suspend fun setCarMac(v: String)        = write { it[CARMAC] = v }
    suspend fun setAutoCarMode(v: Boolean)  = write { it[CARMODE] = v }
    suspend fun setAutoStartOnCar(v: Boolean) = write { it[AUTOCAR] = v }
    // The value is normalized before storage, just as the read path normalizes it, so the stored
    // string and the emitted aaPathMode agree.
    suspend fun setAaPathMode(v: String) {
        write { it[AAPATH] = DriveConfig.normalizePath(v) }
    }
    suspend fun setMeshBridge(v: Boolean)   = write { it[MESH] = v }
    suspend fun setVoiceNav(v: Boolean)     = write { it[VOICENAV] = v }
    suspend fun setMsgBanner(v: Boolean)    = write { it[MSGBANNER] = v }
    suspend fun setMsgAutoRead(v: Boolean)  = write { it[MSGREAD] = v }
    suspend fun setHuFullscreen(v: Boolean) = write { it[HUFULL] = v }
    suspend fun setOnboardingCompleted(v: Boolean) = write { it[ONBOARDED] = v }
    suspend fun setParkWhileStationary(v: Boolean) = write { it[PARK_STATIONARY] = v }
    suspend fun setAllowFreeNavWhileMoving(v: Boolean) = write { it[FREE_NAV] = v }

    // One-time migration: switches master and driver off unless it has already run.
    suspend fun applyGateOffDefaultOnce() =
        context.dataStore.edit { p ->
            if (p[GATE_OFF_V13] != true) {
                // These writes and the marker commit together in one edit transaction; if the edit
                // fails, nothing is stored and the migration runs again on the next call.
                p[MASTER] = false
                p[DRIVER] = false
                // Once set, later calls leave master and driver untouched, so a user's later
                // choice survives.
                p[GATE_OFF_V13] = true
            }
        }

    // Takes a plain block, which keeps the one-line setters short while still running each change
    // inside DataStore's atomic edit.
    private suspend fun write(block: (MutablePreferences) -> Unit) {
        context.dataStore.edit(block)
    }

    // The string names are the on-disk identifiers; renaming one leaves its saved value unread,
    // and the setting falls back to its default.
    companion object {
        private val MASTER   = booleanPreferencesKey("master")
        private val DRIVER   = booleanPreferencesKey("driver")
        private val REAR     = booleanPreferencesKey("rear")
        private val THRESH   = floatPreferencesKey("threshold")
        private val TIMEOUT  = longPreferencesKey("timeout")
        private val AUTOROUTE = booleanPreferencesKey("autoroute")
        private val AUTOPOWER = booleanPreferencesKey("autopower")
        private val AUTOBT   = booleanPreferencesKey("autobt")
        private val CARMAC   = stringPreferencesKey("carmac")
        private val CARMODE  = booleanPreferencesKey("carmode")
        private val AUTOCAR  = booleanPreferencesKey("autocar")
        private val AAPATH   = stringPreferencesKey("aapath")
        private val MESH     = booleanPreferencesKey("meshbridge")
        private val VOICENAV = booleanPreferencesKey("voicenav")
        private val MSGBANNER = booleanPreferencesKey("msgbanner")
        private val MSGREAD  = booleanPreferencesKey("msgread")
        private val HUFULL   = booleanPreferencesKey("hufullscreen")
        private val GATE_OFF_V13 = booleanPreferencesKey("gate_off_default_v13")
        private val ONBOARDED  = booleanPreferencesKey("onboarding_completed_v13")
        private val PARK_STATIONARY = booleanPreferencesKey("park_while_stationary")
        private val FREE_NAV = booleanPreferencesKey("allow_free_nav_while_moving")
    }
}
