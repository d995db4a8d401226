package com.lordavex.drive.auto

/**
 * The car-vs-desk decision for hands-free launch, kept as a pure function.
 *
 * Policy:
 *   - POWER         -> allowed when [Opts.onAnyCharger] is set.
 *   - BLUETOOTH     -> with a chosen device ([Opts.carMac]) only that exact address,
 *                      when [Opts.onCar] or [Opts.onChosenBluetooth] is set; without
 *                      one, car audio ([BT_CLASS_CAR_AUDIO]) when [Opts.onCar] is set.
 *   - USB_CAR       -> allowed when [Opts.onCar] is set.
 *   - ANDROID_AUTO  -> allowed when [Opts.onCar] is set.
 */
object AutoLaunchPolicy {

    enum class Trigger { POWER, BLUETOOTH, USB_CAR, ANDROID_AUTO }

    data class Opts(
        val onCar: Boolean,
        val onAnyCharger: Boolean,
        /** Bluetooth from the one device the user picked in Settings. */
        val onChosenBluetooth: Boolean,
        /**
         * The setup-picked trigger MAC, or blank for no chosen device. When set, a
         * Bluetooth trigger fires only for that exact address, whatever its device
         * class. When blank, fall back to the car-audio class check.
         */
        val carMac: String,
    )

    /** Bluetooth class of device for car audio (major Audio/Video, minor car audio). */
    const val BT_CLASS_CAR_AUDIO = 0x0420

    /** Minimum spacing between two launches. */
    const val COOLDOWN_MS = 600_000L

    /** How long a trigger must stay disconnected before it can launch again. */
    const val REARM_MS = 90_000L

    /** True when a USB accessory identifies itself as Android Auto. */
    fun isCarAccessory(manufacturer: String?, model: String?) =
        manufacturer.equals("Android", true) && model?.contains("Android Auto", true) == true

    /**
     * Does this trigger get to open the signal screen?
     *
     * A Bluetooth signal counts only for the device the user picked, or, with no pick,
     * for a car-audio device class.
     */
    fun allows(trigger: Trigger, o: Opts, btMac: String = "", btDeviceClass: Int = -1): Boolean = when (trigger) {
        // POWER ignores onCar.
        Trigger.POWER -> o.onAnyCharger
        // The default btMac never matches a chosen address and the default class -1 never equals
        // car audio, so missing data denies.
        Trigger.BLUETOOTH ->
            when {
                // the user's pick is definitive — ONLY that device, not "any car audio".
                o.carMac.isNotBlank() -> (o.onCar || o.onChosenBluetooth) && btMac.equals(o.carMac, true)
                // no stored choice: fall back to the car-audio class check.
                else -> o.onCar && btDeviceClass == BT_CLASS_CAR_AUDIO
            }
        Trigger.USB_CAR, Trigger.ANDROID_AUTO -> o.onCar
    }

    /**
     * Streaming state machine for the launch triggers.
     *
     * - Rearm: after a launch, the trigger must be disconnected for at least [rearmMs]
     *   before a reconnect can fire again.
     * - Cooldown: minimum spacing between launches of any trigger.
     *
     * State is per-trigger and kept in memory.
     */
    class Gate(
        private val cooldownMs: Long = AutoLaunchPolicy.COOLDOWN_MS,
        private val rearmMs: Long = AutoLaunchPolicy.REARM_MS,
    ) {
        private val goneAt = HashMap<Trigger, Long>()   // absent = not tracked gone; else when it dropped
        private val armed = HashMap<Trigger, Boolean>() // false = just launched, awaiting a real rearm
        /**
         * Starts at half of Long.MIN_VALUE so the first now - lastLaunch stays positive without
         * overflowing and passes any cooldown; Long.MIN_VALUE itself would overflow to a negative
         * gap and block.
         */
        private var lastLaunch = Long.MIN_VALUE / 2

        fun disconnected(t: Trigger, now: Long) {
            // A repeated disconnect overwrites the time, so rearm is measured from the latest
            // drop.
            goneAt[t] = now
        }

        /** Call on every connect event; returns true only when it should launch now. */
        fun connected(t: Trigger, now: Long): Boolean {
            // A disconnect at least rearmMs ago arms it. A trigger gone for under rearmMs
            // stays disarmed if it already launched.
            goneAt.remove(t)?.let { if (now - it >= rearmMs) armed[t] = true }
            // A trigger never seen before counts as armed, so its first connect can launch.
            val a = armed[t] ?: true
            if (!a) return false
            // A cooldown rejection leaves the trigger armed. Example: disconnect at 10_000,
            // reconnect at 200_000 arms it, 200_000 is under 600_000 so it is blocked, and a later
            // connect at 700_000 fires.
            if (now - lastLaunch < cooldownMs) return false
            lastLaunch = now
            armed[t] = false   // disarm until a genuine disconnect re-arms it
            return true
        }
    }
}
