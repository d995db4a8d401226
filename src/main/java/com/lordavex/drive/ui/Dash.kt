/*
 * Supplies the dash's shared styling and a few persisted settings. Gold colours and two bundled
 * font families are fixed, while palette colours come from LocalDashLook and so can only be read
 * during composition. Settings live in the private "amni_dash" preferences file, and every write
 * uses apply, which returns before the value reaches disk.
 */
package com.lordavex.drive.ui

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import com.lordavex.drive.R

object Dash {
    val gold = Color(0xFFE8B04B)
    val goldDeep = Color(0xFFC89B4E)
    val sans = FontFamily(
        Font(R.font.archivo_regular, FontWeight.Normal),
        Font(R.font.archivo_semibold, FontWeight.SemiBold),
        Font(R.font.archivo_bold, FontWeight.Bold),
    )
    val serif = FontFamily(
        Font(R.font.source_serif_regular, FontWeight.Normal),
        Font(R.font.source_serif_semibold, FontWeight.SemiBold),
    )

    /** Colours of the current dash look's palette. */
    val bg    @Composable get() = LocalDashLook.current.p.bg
    val panel @Composable get() = LocalDashLook.current.p.panel
    val edge  @Composable get() = LocalDashLook.current.p.line2
    val ink   @Composable get() = LocalDashLook.current.p.ink
    val soft  @Composable get() = LocalDashLook.current.p.soft

    private fun sp(c: Context) =
        c.getSharedPreferences("amni_dash", Context.MODE_PRIVATE)

    fun metric(c: Context): Boolean = sp(c).getBoolean("metric", false)
    /** Stored heading (degrees), or null when none has been saved. */
    fun heading(c: Context): Float? {
        val h = sp(c).getFloat("heading", -1f)
        // -1 is the default when nothing is stored; the negated >= test also turns NaN and any
        // negative stored value into null.
        return if (!(h >= 0f)) null else h
    }
    fun heading(c: Context, h: Float) { sp(c).edit().putFloat("heading", h).apply() }
    fun setMetric(c: Context, v: Boolean) = sp(c).edit().putBoolean("metric", v).apply()
    /**
     * The flag key includes a _v1 suffix, so renaming it would make every user see the walkthrough
     * again.
     */
    fun walked(c: Context): Boolean = sp(c).getBoolean("walkthrough_v1", false)
    fun setWalked(c: Context) { sp(c).edit().putBoolean("walkthrough_v1", true).apply() }

    /** Per-key "already asked" flags. */
    fun asked(c: Context, k: String): Boolean = sp(c).getBoolean("asked_$k", false)
    /**
     * Each k gets its own "asked_" key; once marked it stays true, since nothing here resets it.
     */
    fun markAsked(c: Context, k: String) { sp(c).edit().putBoolean("asked_$k", true).apply() }
}
