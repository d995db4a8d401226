package com.lordavex.drive.profile

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf

/** The driver's name for the greeting, kept in its own preferences file. Blank means no name. */
object UserProfile {
    private const val PREFS = "amni_profile"
    private const val KEY_NAME = "name"

    private val _name: MutableState<String> = mutableStateOf("")
    val name: State<String> get() = _name

    /** Reads the stored name into [name] and returns it. */
    fun load(ctx: Context): String {
        _name.value = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_NAME, "") ?: ""
        return _name.value
    }

    /** Publishes [value] through [name] and stores it. */
    fun set(ctx: Context, value: String) {
        _name.value = value
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_NAME, value).apply()
    }
}
