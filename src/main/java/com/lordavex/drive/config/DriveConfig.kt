package com.lordavex.drive.config

/**
 * Immutable snapshot of the feature-gate config. Changes are made by producing
 * a new instance via copy().
 *
 * Field defaults: movingThresholdMps 1.8, passengerConfirmTimeoutMs 30min,
 * carBtMac "" = unset.
 */
data class DriveConfig(
    val masterGateEnabled: Boolean = false,
    val driverGateEnabled: Boolean = false,
    val rearGateEnabled: Boolean = false,
    val movingThresholdMps: Float = 1.8f,
    val passengerConfirmTimeoutMs: Long = 30 * 60 * 1000L,
    val autoRouteRearDisplay: Boolean = true,
    val autoStartOnPower: Boolean = false,
    val autoStartOnBluetooth: Boolean = false,
    val carBtMac: String = "",
    // 自动进入车机模式（默认开）
    val autoEnterCarMode: Boolean = true,
    // 连车自动启动（默认开）
    val autoStartOnCar: Boolean = true,

    // ── 投屏通路模式 ──────────────────────────────────────────
    // AA 通路：ride/own（默认 auto）；Mesh 桥接默认开。
    val aaPathMode: String = PATH_AUTO,
    val meshBridgeEnabled: Boolean = true,

    // ── 导航与消息 ────────────────────────────────────────
    // 全部默认开。
    val voiceNav: Boolean = true,
    val msgBanner: Boolean = true,
    val msgAutoRead: Boolean = true,
    val huFullscreen: Boolean = true,

    // ── 首次配置向导 ──────────────────────────────────────────
    // 向导完成标记，默认 false。
    val onboardingCompleted: Boolean = false,

    val parkWhileStationary: Boolean = false,
    val allowFreeNavWhileMoving: Boolean = false,
) {
    /**
     * Matching in normalizePath is case-insensitive because input is lowercased first, so "Host"
     * becomes "own" and "GEARHEAD" becomes "ride".
     */
    companion object {
        /**
         * Default for aaPathMode and the fallback for null or any unrecognised value, so a typo
         * silently selects auto.
         */
        const val PATH_AUTO = "auto"
        /**
         * Alias lists here must match the when branches in normalizePath, which alone decide what
         * is accepted.
         */
        const val PATH_RIDE = "ride"   // 也接受别名 "a" / "gearhead"
        const val PATH_OWN = "own"     // 也接受别名 "b" / "host" / "wire"

        // 将别名归一为 PATH_*；null 或未知值回落到 PATH_AUTO
        fun normalizePath(v: String?): String = when (v?.lowercase()) {
            "a", "ride", "gearhead" -> PATH_RIDE
            "b", "own", "host", "wire" -> PATH_OWN
            else -> PATH_AUTO
        }
    }
}
