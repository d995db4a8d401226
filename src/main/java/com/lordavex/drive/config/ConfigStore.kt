package com.lordavex.drive.config

import android.content.Context
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.PreferencesKeys
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class ConfigStore(private val context: Context) {

    /**
     * Each stored snapshot is mapped to a full DriveConfig, and any key never written falls back
     * to the default shown here. For example, the timeout defaults to 30 × 60,000 = 1,800,000 ms.
     */
    val config: Flow<DriveConfig> = context.dataStore.data.map { p ->
        DriveConfig(
            masterOn = p[MASTER] ?: false,
            driverReported = p[DRIVER] ?: false,
            rearExtra = p[REAR] ?: false,
            threshold = p[THRESH] ?: 1.8f,
            autoDuckMs = p[TIMEOUT] ?: 30L * 60_000L,
            autoRoutePrefs = p[AUTOROUTE] ?: true,
            autoPowerSaver = p[AUTOPOWER] ?: false,
            autoBt = p[AUTOBT] ?: false,
            carMac = p[CARMAC] ?: "",
            autoCarMode = p[CARMODE] ?: true,
            autoStartOnCar = p[AUTOCAR] ?: true,
            aaPathMode = DriveConfig.normalizePath(p[AAPATH]),
            meshBridgeEnabled = p[MESH] ?: true,
            voiceNavEnabled = p[VOICENAV] ?: true,
            msgBannerEnabled = p[MSGBANNER] ?: true,
            msgAutoReadEnabled = p[MSGREAD] ?: true,
            huFullscreen = p[HUFULL] ?: true,
            onboardingCompleted = p[ONBOARDED] ?: false,
        )
    }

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
    suspend fun setAaPathMode(v: String) {
        // The path is normalized both here and when read, so a value stored under older rules
        // still maps to a valid mode.
        write { it[AAPATH] = DriveConfig.normalizePath(v) }
    }
    suspend fun setMeshBridge(v: Boolean)   = write { it[MESH] = v }
    suspend fun setVoiceNav(v: Boolean)     = write { it[VOICENAV] = v }
    suspend fun setMsgBanner(v: Boolean)    = write { it[MSGBANNER] = v }
    suspend fun setMsgAutoRead(v: Boolean)  = write { it[MSGREAD] = v }
    suspend fun setHuFullscreen(v: Boolean) = write { it[HUFULL] = v }
    suspend fun setOnboardingCompleted(v: Boolean) = write { it[ONBOARDED] = v }

    // One-time migration: switches master and driver off unless it has already run.
    suspend fun applyGateOffDefaultOnce() =
        context.dataStore.edit { p ->
            if (p[GATE_OFF_V13] != true) {
                p[MASTER] = false
                p[DRIVER] = false
                // The marker is set in the same edit as the reset, so both commit together. Once
                // it is true, later user changes to master or driver are never overwritten again.
                p[GATE_OFF_V13] = true
            }
        }

    /**
     * Each setter is its own atomic DataStore edit, so two separate setter calls are not combined
     * into one write.
     */
    private suspend fun write(block: (MutablePreferences) -> Unit) {
        context.dataStore.edit(block)
    }

    companion object {
        /**
         * These key strings are the on-disk identifiers. Renaming one, or changing its type,
         * leaves saved values unread and falls back to the defaults.
         */
        private val MASTER   = PreferencesKeys.booleanKey("master")
        private val DRIVER   = PreferencesKeys.booleanKey("driver")
        private val REAR     = PreferencesKeys.booleanKey("rear")
        private val THRESH   = PreferencesKeys.floatKey("threshold")
        private val TIMEOUT  = PreferencesKeys.longKey("timeout")
        private val AUTOROUTE = PreferencesKeys.booleanKey("autoroute")
        private val AUTOPOWER = PreferencesKeys.booleanKey("autopower")
        private val AUTOBT   = PreferencesKeys.booleanKey("autobt")
        private val CARMAC   = PreferencesKeys.stringKey("carmac")
        private val CARMODE  = PreferencesKeys.booleanKey("carmode")
        private val AUTOCAR  = PreferencesKeys.booleanKey("autocar")
        private val AAPATH   = PreferencesKeys.stringKey("aapath")
        private val MESH     = PreferencesKeys.booleanKey("meshbridge")
        private val VOICENAV = PreferencesKeys.booleanKey("voicenav")
        private val MSGBANNER = PreferencesKeys.booleanKey("msgbanner")
        private val MSGREAD  = PreferencesKeys.booleanKey("msgread")
        private val HUFULL   = PreferencesKeys.booleanKey("hufullscreen")
        private val GATE_OFF_V13 = PreferencesKeys.booleanKey("gate_off_default_v13")
        private val ONBOARDED  = PreferencesKeys.booleanKey("onboarding_completed_v13")
    }
}
