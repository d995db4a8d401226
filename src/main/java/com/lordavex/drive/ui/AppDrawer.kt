package com.lordavex.drive.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lordavex.drive.config.DriveConfig
import com.lordavex.drive.gate.AppCategory
import com.lordavex.drive.gate.DriveState
import com.lordavex.drive.launcher.AppEntry
import com.lordavex.drive.voice.VoiceSearch

// Category filter chips: label to category (null shows every app).
private val FILTERS: List<Pair<String, AppCategory?>> = listOf(
  "ALL" to null,
  "NAV" to AppCategory.NAV,
  "MEDIA" to AppCategory.MEDIA,
  "VIDEO" to AppCategory.VIDEO,
  "GAMES" to AppCategory.GAME,
  "COMMS" to AppCategory.COMMS,
  "OTHER" to AppCategory.SAFE,
)

/**
 * App drawer: a header row with the SEARCH pill, category filters and the launcher-shape picker, followed by
 * the filtered apps laid out in the resolved launcher shape. SEARCH toggles a keyboard that is docked into the
 * dash when possible and otherwise shown as an overlay.
 */
@Composable
fun AppDrawer(
  apps: List<AppEntry>,
  cfg: DriveConfig,
  state: DriveState,
  passenger: Boolean,
  tileScale: Int,
  appShape: AppLauncherShape = AppLauncherShape.AUTO,
  activeLayout: TileLayout = TileLayout.AUTO,
  onSetAppShape: (AppLauncherShape) -> Unit = {},
  onLaunch: (AppEntry) -> Unit,
) {
  val ac = LocalAmni.current
  val shape = appShape.resolve(activeLayout)
  var filter by remember { mutableStateOf<AppCategory?>(null) }
  var query by remember { mutableStateOf("") }
  var showKb by remember { mutableStateOf(false) }                  // live keyboard visible?
  var voiceStatus by remember { mutableStateOf<String?>(null) }
  val context = LocalContext.current

  var tiles = apps
  // The OTHER chip maps to SAFE, and SAFE also pulls in INTERACTIVE apps, so those have no chip of
  // their own but still appear under OTHER.
  if (filter != null) tiles = tiles.filter { it.category == filter || (filter == AppCategory.SAFE && it.category == AppCategory.INTERACTIVE) }
  // The query is trimmed and matched case-insensitively against both label and package name, so
  // typing part of a package id also finds the app.
  if (query.isNotBlank()) tiles = tiles.filter { it.label.contains(query.trim(), ignoreCase = true) || it.packageName.contains(query.trim(), ignoreCase = true) }
  // tileScale 0 gives 97dp and 2 gives 137dp; any other value, including out-of-range ones, falls
  // back to 114dp.
  val tileDp = when (tileScale) { 0 -> 97; 2 -> 137; else -> 114 }.dp
  val startVoiceSearch: () -> Unit = {
    VoiceSearch.listen(context, { voiceStatus = it }) { phrase ->
      val clean = phrase.trim()
      voiceStatus = null
      // singleOrNull yields null for zero or several matches, so a phrase only launches directly
      // when exactly one app's label equals it; it checks all apps, ignoring the active filter.
      val hit = apps.singleOrNull { it.label.equals(clean, ignoreCase = true) }
      // Otherwise the spoken phrase becomes the query and the keyboard opens so the result can be
      // refined by hand.
      if (hit != null) { showKb = false; onLaunch(hit) } else { query = clean; showKb = true }
    }
  }

  // With exactly one tile left, Done launches it, so the action label says so.
  val hint = if (tiles.size == 1) "OPEN ↵" else "DONE ↵"
  // True when the keyboard is docked into the dash; the overlay keyboard below is then skipped.
  val dockedKb = BindDashKeyboard(
    showKb,
    DashKeyboardSpec(
      "app_drawer_filter", query, voiceStatus, "Filter or launch installed apps…", hint,
      onKey = { query = (query + it).take(32) },
      onBackspace = { query = query.dropLast(1) },
      onClear = { query = "" },
      onDone = {
        if (tiles.size == 1) {
          // first() cannot throw here because size is exactly 1.
          val app = tiles.first()
          // The keyboard is closed before launching so it is not left open on return.
          showKb = false
          onLaunch(app)
        } else {
          showKb = false
        }
      },
      onMic = startVoiceSearch,
      onDismiss = { showKb = false },
    ),
  )
  Box(
    Modifier.fillMaxSize()
  ) {
    Column(Modifier.fillMaxSize().padding(horizontal = 10.dp)) {
      Row(
        Modifier.fillMaxWidth().padding(vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(7.dp),
      ) {
        // 🔎 SEARCH pill (toggles live keyboard). Hugs text; tappable; lit while searching.
        run {
          // The pill stays lit while a query is still filtering, even after the keyboard is
          // closed.
          val on = showKb || query.isNotBlank()
          Box(
            Modifier
              .clip(RoundedCornerShape(99.dp))
              .background(if (on) ac.acc else ac.panel2)
              .border(1.dp, ac.acc.copy(alpha = 0.65f), RoundedCornerShape(99.dp))
              .clickable { showKb = !showKb }
              .padding(horizontal = 11.dp, vertical = 7.dp)
          ) {
            // Only the first 12 characters fit in the pill; the query itself is capped at 32.
            Text(
              if (query.isBlank()) "🔎 SEARCH" else "🔎 " + query.take(12),
              color = if (on) ac.onAcc else ac.acc,
              fontSize = 10.5.sp,
              fontWeight = FontWeight.Bold,
              fontFamily = FontFamily.Monospace
            )
          }
          // The clear chip both empties the query and closes the keyboard.
          if (query.isNotBlank()) {
            Box(
              Modifier
                .clip(RoundedCornerShape(99.dp))
                .background(ac.panel2)
                .border(1.dp, ac.hairline, RoundedCornerShape(99.dp))
                .clickable { query = ""; showKb = false }
                .padding(horizontal = 9.dp, vertical = 7.dp)
            ) {
              Text("✕", color = ac.ink, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            }
          }
        }
        // Category filters scroll horizontally and take the remaining width.
        Row(
          Modifier.weight(1f).horizontalScroll(rememberScrollState()),
          horizontalArrangement = Arrangement.spacedBy(7.dp),
          verticalAlignment = Alignment.CenterVertically,
        ) {
          for ((name, f) in FILTERS) {
            // ALL is lit when filter is null.
            val on = filter == f
            Box(
              Modifier
                .clip(RoundedCornerShape(99.dp))
                .background(Brush.horizontalGradient(listOf(if (on) ac.acc.copy(alpha = .24f) else ac.panel.copy(alpha = 0.8f), if (on) ac.acc.copy(alpha = .10f) else ac.panel.copy(alpha = 0.8f))))
                .border(1.dp, if (on) ac.acc.copy(alpha = .6f) else ac.hairline, RoundedCornerShape(99.dp))
                .clickable { filter = f }
                .padding(horizontal = 12.dp, vertical = 7.dp)
            ) { Text(name, color = if (on) ac.acc else ac.soft, fontWeight = FontWeight.Bold, fontSize = 10.5.sp, fontFamily = FontFamily.Monospace, letterSpacing = 0.8.sp) }
          }
        }
        // Launcher-shape picker: one glyph chip per shape.
        Row(
          horizontalArrangement = Arrangement.spacedBy(4.dp),
          verticalAlignment = Alignment.CenterVertically,
        ) {
          // Highlighting compares the chosen shape, not the resolved one, so AUTO stays lit while
          // the grid shows whatever it resolved to.
          AppLauncherShape.entries.forEach { sh ->
            val on = appShape == sh
            Box(
              Modifier
                .clip(CircleShape)
                .background(if (on) ac.acc else ac.panel2)
                .border(1.dp, if (on) ac.acc else ac.hairline, CircleShape)
                .clickable { onSetAppShape(sh) }
                .padding(horizontal = 8.dp, vertical = 5.dp),
              contentAlignment = Alignment.Center) {
              Text(
                sh.glyph,
                color = if (on) ac.onAcc else ac.ink,
                fontSize = 11.sp, fontWeight = FontWeight.Bold)
            }
          }
        }
      }
      // Branches on the resolved shape; any shape not listed uses the plain AppCell grid.
      when (shape) {
        AppLauncherShape.ORBITAL ->
          OrbitalRotaryLauncher(tiles, cfg, state, passenger, tileDp, startVoiceSearch) { showKb = false; onLaunch(it) }
        AppLauncherShape.MEDALLION ->
          LazyVerticalGrid(
            GridCells.Adaptive(tileDp),
            Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalArrangement = Arrangement.spacedBy(9.dp),
          ) {
            // packageName is the item key, so it must be unique within the list; a duplicate key
            // makes the lazy grid throw.
            items(tiles, key = { it.packageName }) { app ->
              val locked = isAppLocked(app, cfg, state, passenger)
              MedallionAppOrb(app, locked, passenger, tileDp) { showKb = false; onLaunch(app) }
            }
          }
        AppLauncherShape.HONEYCOMB ->
          HoneycombHexGrid(tiles, cfg, state, passenger, tileDp) { showKb = false; onLaunch(it) }
        // Capsule cells are 2.15 tiles wide with a 210dp floor: 114dp gives 245.1dp, while 97dp
        // gives 208.55dp and is raised to 210dp.
        AppLauncherShape.CAPSULE ->
          LazyVerticalGrid(
            GridCells.Adaptive((tileDp * 2.15f).coerceAtLeast(210.dp)),
            Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalArrangement = Arrangement.spacedBy(9.dp),
          ) {
            items(tiles, key = { it.packageName }) { app ->
              val locked = isAppLocked(app, cfg, state, passenger)
              AppCapsule(app, locked, passenger) { showKb = false; onLaunch(app) }
            }
          }
        else ->
          LazyVerticalGrid(
            GridCells.Adaptive(tileDp),
            Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(9.dp),
            horizontalArrangement = Arrangement.spacedBy(9.dp),
          ) {
            items(tiles, key = { it.packageName }) { app ->
              val locked = isAppLocked(app, cfg, state, passenger)
              AppCell(app, locked, tileDp) { showKb = false; onLaunch(app) }
            }
          }
      }
    }
    // Overlay keyboard when the dash could not take it; tapping outside closes it.
    if (showKb && !dockedKb) {
      // This full-screen box sits above the drawer, so a tap anywhere outside the keyboard closes
      // it instead of reaching the tiles.
      Box(
        Modifier.fillMaxSize().clickable { showKb = false },
        contentAlignment = Alignment.BottomCenter,
      ) {
        CarTouchKeyboard(
          query,
          voiceStatus,
          { query = (query + it).take(32) },
          { query = query.dropLast(1) },
          {
            // Same Done rule as the docked keyboard: launch when exactly one tile remains,
            // otherwise just close.
            if (tiles.size == 1) {
              val app = tiles.first()
              showKb = false
              onLaunch(app)
            } else {
              showKb = false
            }
          },
          startVoiceSearch,
          { showKb = false },
          placeholder = "Filter installed apps…",
          actionLabel = hint,
          onClear = { query = "" },
        )
      }
    }
  }
}
