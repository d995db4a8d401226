/*
 * Shows the auto-start switches from the config flow and lets the user pick one bonded Bluetooth
 * device as the car. Until the store's flow emits, collectAsState supplies the values of a default
 * DriveConfig. Each switch and pick launches a suspend save in this composition's scope. The shown
 * values change only when the flow emits the saved config.
 */
package com.lordavex.drive.ui

import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import com.lordavex.drive.config.ConfigStore
import com.lordavex.drive.config.DriveConfig
import kotlinx.coroutines.launch

/** AUTO-START page: when the dash opens by itself, and which Bluetooth device is the car. */
@Composable
fun AutoPane(store: ConfigStore) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val cfg by store.config.collectAsState(initial = DriveConfig())
    PaneHeader("Auto-start")
    PaneToggle("Start when the car connects", "Opens the dash when Android Auto or the car link comes up.", cfg.autoStartOnCar) { on ->
        scope.launch { saveAutoStartOnCar(store, on) }
    }
    PaneToggle("Start on power", "Plug the phone into the car and the dash opens by itself.", cfg.autoStartOnPower) { on ->
        scope.launch { saveAutoPower(store, on) }
    }
    PaneToggle(
        "Start on Bluetooth",
        "The dash opens when the phone connects to your car stereo. Pick your car below so headphones don't trigger it.",
        cfg.autoStartOnBluetooth,
    ) { on -> scope.launch { saveAutoBt(store, on) } }
    PaneToggle("Car mode", "Also switches Android into car mode when you connect.", cfg.autoEnterCarMode) { on ->
        scope.launch { saveAutoCarMode(store, on) }
    }
    // The header marks a car as set whenever a non-blank address is stored, even if that device is
    // not among the paired devices listed below.
    PaneHeader("My car's Bluetooth" + if (cfg.carBtMac.isNotBlank()) " - set" else "")
    // Paired devices; empty when Bluetooth is missing or not permitted.
    val devices = runCatching {
        val bm = ctx.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        bm.adapter?.bondedDevices?.toList() ?: emptyList()
    }.getOrDefault(emptyList())
    if (devices.isEmpty()) PaneNote("No paired Bluetooth devices found. Pair your car first, or allow Nearby devices.")
    for (d in devices) {
        // Each device read is guarded on its own, so a device that throws still gets a row. An
        // unreadable address becomes empty, and an unreadable name falls back to the address.
        val mac = runCatching { d.address }.getOrDefault("")
        // Case is ignored, so an address stored in other letter case still marks this row as the
        // car. An empty address matches a blank stored value, so it also shows as MY CAR.
        val mine = mac.equals(cfg.carBtMac, ignoreCase = true)
        val name = runCatching { d.name }.getOrNull() ?: mac
        // selectCarMac receives whether this row is already the car together with its address, so
        // the one button serves both the chosen device and the others.
        PaneButton(name, mac, if (mine) "MY CAR" else "PICK") { scope.launch { selectCarMac(store, mine, mac) } }
    }
    // canDrawOverlays is not observed state, so the check runs again only when this page
    // recomposes.
    if (!Settings.canDrawOverlays(ctx)) {
        PaneButton("Allow display over other apps", "Needed so the dash can open while the phone is locked.", "ALLOW") {
            runCatching {
                // The package: URI targets this app's own entry on the permission screen;
                // runCatching ignores a failed start.
                ctx.startActivity(
                    Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${ctx.packageName}"))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
            }
        }
    }
}
