package com.lordavex.drive.ui

import android.content.Context
import com.lordavex.drive.launcher.CarEmbed
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * In-car map customization store. Preferences are persisted in shared preferences and every
 * change is pushed to the car map through [CarEmbed].
 */
object AmniMapStudio {
    /**
     * The same file name is used by ensureLoaded and update. Both must match, or saved prefs are
     * not read back.
     */
    private const val PREF = "amni_map_studio"

    /** Options for the Looks picker: key to display label. */
    val LOOKS = listOf(
        "auto" to "Auto",
        "night" to "Night",
        "citrus" to "Street",
        "cotton" to "Ink",
        "forest" to "Topo",
        "sat" to "Satellite",
        "gold" to "Amni Gold",
        "neon" to "Neon",
        "blueprint" to "Blueprint",
        "paper" to "Paper",
        "contrast" to "Contrast",
    )

    /**
     * Keys are persisted and sent to the car map, so changing one orphans stored choices. Labels
     * are display-only.
     */
    val VEHICLES = listOf(
        "sedan" to "🚗 Sedan",
        "race" to "🏎️ Racer",
        "family" to "🚙 SUV",
        "pickup" to "🛻 Pickup",
        "ev" to "⚡ EV Hatch",
        "minivan" to "🚐 Van",
        "classic" to "🚘 Classic",
        "suv" to "✨ Luxury SUV",
        "hatch" to "🏁 Hot Hatch",
        "formula" to "🏆 Formula",
        "future" to "🚀 Future",
        "moto" to "🏍️ Moto",
        "taxi" to "🚕 Taxi",
        "police" to "🚓 Police",
        "monster" to "🦖 Monster",
        "speeder" to "🛸 Speeder",
        "rover" to "🌕 Rover",
    )

    /**
     * Full-alpha ARGB values. Gold equals the default paintHex.
     */
    val PAINTS = listOf(
        0xFFD7261EL to "Red",
        0xFFC89B4EL to "Gold",
        0xFF1B2A4AL to "Midnight",
        0xFFEDEFF2L to "White",
        0xFF3A3F47L to "Graphite",
        0xFF1F4D3AL to "Green",
        0xFF1AA3A8L to "Teal",
        0xFFF28C28L to "Sunset",
        0xFF2456C9L to "Blue",
        0xFF6B2D6BL to "Plum",
        0xFF9BD13AL to "Lime",
        0xFFE75A9AL to "Pink",
    )

    private val _prefs = MutableStateFlow(AmniMapPrefs())
    val prefs: StateFlow<AmniMapPrefs> = _prefs.asStateFlow()
    @Volatile private var loaded = false

    /** The shape last applied, so a later apply keeps the map in the same shape instead of
     *  reverting it. */
    @Volatile private var lastShape = "rect"

    fun ensureLoaded(ctx: Context): AmniMapPrefs {
        if (loaded) return _prefs.value
        val p = ctx.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        // Each fallback matches the AmniMapPrefs default, so a missing key reads the same as a
        // fresh install. getString returns a nullable value, hence the ?: fallback.
        _prefs.value = AmniMapPrefs(
            themeMode = p.getString("themeMode", "follow") ?: "follow",
            look = p.getString("look", "auto") ?: "auto",
            vehicle = p.getString("vehicle", "sedan") ?: "sedan",
            paintHex = p.getLong("paintHex", 0xFFC89B4EL),
            perspective3d = p.getBoolean("perspective3d", true),
            headingUp = p.getBoolean("headingUp", true),
            buildings3d = p.getBoolean("buildings3d", true),
            trees3d = p.getBoolean("trees3d", true),
            bridges3d = p.getBoolean("bridges3d", true),
            terrain = p.getBoolean("terrain", true),
            traffic = p.getBoolean("traffic", true),
            avoidHighways = p.getBoolean("avoidHighways", false),
            avoidTolls = p.getBoolean("avoidTolls", false),
            voiceMode = p.getString("voiceMode", "all") ?: "all",
        )
        // Set only after _prefs holds the loaded values, so a caller that sees loaded true reads
        // the stored prefs.
        loaded = true
        return _prefs.value
    }

    /** Apply a mutation, persist it, and push the live bundle to the car map. [hostIsLight]
     *  resolves the "follow" theme against the host theme. */
    fun update(ctx: Context, hostIsLight: Boolean, transform: (AmniMapPrefs) -> AmniMapPrefs) {
        // Loading first means the transform starts from the stored values, not the defaults, so a
        // first update cannot wipe persisted choices.
        val next = transform(ensureLoaded(ctx))
        _prefs.value = next
        ctx.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
            .putString("themeMode", next.themeMode).putString("look", next.look)
            .putString("vehicle", next.vehicle).putLong("paintHex", next.paintHex)
            .putBoolean("perspective3d", next.perspective3d).putBoolean("headingUp", next.headingUp)
            .putBoolean("buildings3d", next.buildings3d).putBoolean("trees3d", next.trees3d)
            .putBoolean("bridges3d", next.bridges3d).putBoolean("terrain", next.terrain)
            .putBoolean("traffic", next.traffic)
            .putBoolean("avoidHighways", next.avoidHighways).putBoolean("avoidTolls", next.avoidTolls)
            .putString("voiceMode", next.voiceMode)
            .apply()
        // lastShape keeps the shape set by the last syncHostTheme; the default "rect" applies only
        // before any sync.
        CarEmbed.sendConfig(next.toBundle(hostIsLight, lastShape))
    }

    /**
     * Re-applies the stored preferences with the given host theme and shape, and pushes them now.
     * [look], if given, overrides the map look for this one apply without touching the stored Look.
     */
    fun syncHostTheme(ctx: Context, hostIsLight: Boolean, shape: String = lastShape,
                      look: String? = null) {
        // Stored before sending so later update calls keep this shape.
        lastShape = shape
        val bundle = ensureLoaded(ctx).toBundle(hostIsLight, shape)
        // Set after toBundle so it replaces the stored look in this bundle only; _prefs and shared
        // preferences keep the user's Look.
        if (look != null) bundle.putString("look", look)
        CarEmbed.sendConfig(bundle)
    }
}
