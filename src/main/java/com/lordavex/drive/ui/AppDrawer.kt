/*
 * Builds the app drawer: it narrows the given app list by a category chip and a typed or spoken
 * query, then draws the result in one of four launcher layouts chosen from the resolved launcher
 * shape. The search state (query, keyboard visibility, voice status) lives in AppDrawer and is
 * shared with both the docked dash keyboard and the overlay keyboard, which use the same Enter
 * rule: launch when exactly one app is left, otherwise just close. The grid item builders get the
 * keyboard's State object itself, while the orbital and honeycomb layouts get a launch lambda that
 * closes the keyboard first. Each tile loads its launcher icon through rememberAppIcon, off the
 * main thread, and falls back to the label's initial until the icon arrives or if it cannot be
 * read. isGated asks the gate whether an app's category is allowed on the primary driver display
 * for the current drive state.
 */
package com.lordavex.drive.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import com.lordavex.drive.media.MediaBrowserHub
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.graphics.drawable.toBitmap
import com.lordavex.drive.config.DriveConfig
import com.lordavex.drive.display.DisplayRole
import com.lordavex.drive.gate.AppCategory
import com.lordavex.drive.gate.DriveState
import com.lordavex.drive.gate.GateManager
import com.lordavex.drive.gate.GateResolver
import com.lordavex.drive.launcher.AppEntry
import com.lordavex.drive.voice.VoiceSearch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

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
  // The shape chips below highlight appShape, the user's choice, but the layout switch uses this
  // resolved value, so the AUTO chip can be lit while a concrete layout is drawn.
  val shape = appShape.resolve(activeLayout)
  // Null means the ALL chip is selected and no category filter is applied.
  var filter by remember { mutableStateOf<AppCategory?>(null) }
  var query by remember { mutableStateOf("") }
  // Kept as a State object as well as a delegate so the grid item builders can read and close the
  // keyboard themselves; both views refer to the same state.
  val showKbState = remember { mutableStateOf(false) }
  var showKb by showKbState                                           // live keyboard visible?
  var voiceStatus by remember { mutableStateOf<String?>(null) }
  val context = LocalContext.current

  var tiles = apps
  // The category filter runs before the text filter. The OTHER chip maps to SAFE and also admits
  // INTERACTIVE apps, so with OTHER selected both SAFE and INTERACTIVE entries stay.
  if (filter != null) tiles = tiles.filter { it.category == filter || (filter == AppCategory.SAFE && it.category == AppCategory.INTERACTIVE) }
  // A blank query skips text filtering. Otherwise the trimmed query is matched case-insensitively
  // against label or package name, e.g. "  maps " keeps an app labelled "Google Maps".
  if (query.isNotBlank()) tiles = tiles.filter { it.label.contains(query.trim(), ignoreCase = true) || it.packageName.contains(query.trim(), ignoreCase = true) }
  // tileScale 0 gives 97dp tiles and 2 gives 137dp; every other value, including 1 and
  // out-of-range numbers, gives 114dp.
  val tileDp = when (tileScale) { 0 -> 97; 2 -> 137; else -> 114 }.dp
  // Shared by the docked keyboard, the overlay keyboard and the orbital launcher. The status
  // callback feeds voiceStatus for display; a null phrase returns early and leaves that status as
  // it was.
  val startVoiceSearch: () -> Unit = {
    VoiceSearch.listen(context, { voiceStatus = it }) { phrase ->
      if (phrase == null) return@listen
      val clean = phrase.trim()
      voiceStatus = null
      // Matches against all apps, not the filtered tiles. singleOrNull launches only on exactly
      // one exact label match; no match, or two apps with the same label, puts the phrase into the
      // query and opens the keyboard instead.
      val hit = apps.singleOrNull { it.label.equals(clean, ignoreCase = true) }
      if (hit != null) { showKb = false; onLaunch(hit) } else { query = clean; showKb = true }
    }
  }

  // The Enter label reflects what Enter will do: with one tile left it launches that app.
  val hint = if (tiles.size == 1) "OPEN ↵" else "DONE ↵"
  // True when the keyboard is docked into the dash; the overlay keyboard below is then skipped.
  val dockedKb = BindDashKeyboard(
    showKb,
    DashKeyboardSpec(
      "app_drawer_filter", query, voiceStatus, "Filter or launch installed apps…", hint,
      onText = { query = (query + it).take(32) },
      onBackspace = { query = query.dropLast(1) },
      onClear = { query = "" },
      onEnter = {
        if (tiles.size == 1) {
          // tiles is the list filtered in this composition, so Enter launches whatever single app
          // the current category and query leave.
          val app = tiles.first()
          showKb = false
          onLaunch(app)
        } else {
          showKb = false
        }
      },
      onVoice = startVoiceSearch,
      onClose = { showKb = false },
    ),
  )
  // The Box stacks the drawer column and, when needed, the full-screen overlay keyboard on top of
  // it.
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
          // Lit while the keyboard is open or while a query is still applied, so a filter that
          // persists after the keyboard closes stays visible.
          val on = showKb || query.isNotBlank()
          Box(
            Modifier
              .clip(RoundedCornerShape(99.dp))
              .background(if (on) ac.acc else ac.panel2)
              .border(1.dp, ac.acc.copy(alpha = 0.65f), RoundedCornerShape(99.dp))
              .clickable { showKb = !showKb }
              .padding(horizontal = 11.dp, vertical = 7.dp)
          ) {
            // Only the first 12 characters of the query fit in the pill.
            Text(
              if (query.isBlank()) "🔎 SEARCH" else "🔎 " + query.take(12),
              color = if (on) ac.onAcc else ac.acc,
              fontSize = 10.5.sp,
              fontWeight = FontWeight.Bold,
              fontFamily = FontFamily.Monospace
            )
          }
          // The clear chip appears only while a query is set; tapping it both empties the query
          // and closes the keyboard.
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
          // Selection is plain equality with the stored filter, so tapping ALL stores null and
          // lights only that chip.
          for ((name, f) in FILTERS) {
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
          // One chip per enum entry, in declaration order; tapping only reports the choice, and
          // the parent must pass the new appShape back for the highlight to move.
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
      // Every branch receives the already filtered tiles, so filters and query apply the same way
      // in each layout.
      when (shape) {
        // The orbital launcher also gets the voice search action; its launch lambda closes the
        // keyboard before launching.
        AppLauncherShape.ORBITAL ->
          OrbitalRotaryLauncher(tiles, cfg, state, passenger, tileDp, startVoiceSearch) { showKb = false; onLaunch(it) }
        AppLauncherShape.MEDALLION ->
          LazyVerticalGrid(
            GridCells.Adaptive(tileDp),
            Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalArrangement = Arrangement.spacedBy(9.dp),
          ) {
            // This builder gets showKbState rather than a closing lambda, so it can change
            // keyboard visibility itself when launching.
            val item = AppGridItemPrimary(tiles, cfg, state, passenger, context, tileDp.value, onLaunch, showKbState)
            items(tiles.size, key = { tiles[it].packageName }) { item(this, it) }
          }
        AppLauncherShape.HONEYCOMB ->
          HoneycombHexGrid(tiles, cfg, state, passenger, tileDp) { showKb = false; onLaunch(it) }
        // Capsule rows are at least 210dp wide: a 97dp tile gives 208.55dp, raised to 210dp, while
        // a 137dp tile gives 294.55dp.
        AppLauncherShape.CAPSULE ->
          LazyVerticalGrid(
            GridCells.Adaptive((tileDp * 2.15f).coerceAtLeast(210.dp)),
            Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalArrangement = Arrangement.spacedBy(9.dp),
          ) {
            val item = AppGridItemSecondary(tiles, cfg, state, passenger, context, onLaunch, showKbState)
            items(tiles.size, key = { tiles[it].packageName }) { item(this, it) }
          }
        else ->
          LazyVerticalGrid(
            GridCells.Adaptive(tileDp),
            Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(9.dp),
            horizontalArrangement = Arrangement.spacedBy(9.dp),
          ) {
            // Covers every resolved shape not handled above.
            val item = AppDrawerGridItem(tiles, cfg, state, passenger, tileDp.value, onLaunch, showKbState)
            // Lazy grid keys must be unique, so tiles is expected to hold each package name at
            // most once.
            items(tiles.size, key = { tiles[it].packageName }) { item(this, it) }
          }
      }
    }
    // Overlay keyboard when the dash could not take it; tapping outside closes it.
    if (showKb && !dockedKb) {
      // The full-size clickable backdrop closes the keyboard on any tap outside it, and the
      // keyboard sits at the bottom centre. It is skipped when the dash has docked the keyboard.
      Box(
        Modifier.fillMaxSize().clickable { showKb = false },
        contentAlignment = Alignment.BottomCenter,
      ) {
        // Uses the same handlers as the docked spec: typed text is appended and capped at 32
        // characters, backspace drops one character, and Enter follows the one-tile launch rule.
        CarTouchKeyboard(
          query,
          voiceStatus,
          { query = (query + it).take(32) },
          { query = query.dropLast(1) },
          {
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
          enterLabel = hint,
          onClear = { query = "" },
        )
      }
    }
  }
}

// Orbital rotary launcher: a wheel of the first apps beside a grid of all shown apps,
// stacked in a column on tall layouts and placed in a row otherwise.
@Composable
private fun OrbitalRotaryLauncher(
    shown: List<AppEntry>,
    cfg: DriveConfig,
    state: DriveState,
    passenger: Boolean,
    cell: Dp,
    onVoiceLaunch: () -> Unit,
    onLaunch: (AppEntry) -> Unit,
) {
    val p = LocalAmni.current
    val ctx = LocalContext.current
    val density = LocalDensity.current

    // The wheel's spin angle is kept here and passed into WheelComposable, so it survives
    // recomposition of the wheel.
    val spinDeg = remember { mutableFloatStateOf(0f) }

    // The wheel holds at most the first eight apps.
    val ringApps = remember(shown) { shown.take(8) }

    // The wheel holds only the first eight shown apps and is recomputed when the shown list
    // changes; the grid beside it still lists every shown app.
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Counts as tall when the height exceeds 1.05 times the width. On a 400×800dp area: ws
        // 352, hs 400, wheel 352dp. On 1200×600dp: ws 564, hs 576, wheel 564dp. The wheel is never
        // smaller than 190dp.
        val sq = maxHeight > maxWidth * 1.05f
        val ws = if (sq) maxWidth * 0.88f else maxHeight * 0.94f
        val hs = if (sq) maxHeight * 0.50f else maxWidth * 0.48f
        val ds = minOf(ws, hs).coerceAtLeast(190.dp)

        // Wrapped in a lambda so both the column and the row branch place the same wheel call.
        val wheelComposable: @Composable () -> Unit = {
            WheelComposable(ds, spinDeg, p, ringApps, cfg, state, passenger, density,
                            onVoiceLaunch, onLaunch)
        }

        // On tall layouts the wheel sits on top and the grid takes the remaining height through
        // weight(1f).
        if (sq) Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            wheelComposable()
            LazyVerticalGrid(GridCells.Adaptive(cell), Modifier.weight(1f).fillMaxWidth(),
                             verticalArrangement = Arrangement.spacedBy(9.dp),
                             horizontalArrangement = Arrangement.spacedBy(9.dp),
                             content = OrbitalAppGrid(shown, cfg, state, passenger, ctx, cell.value, onLaunch))
        } else Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // On wide layouts the wheel sits at the left and the grid takes the remaining width.
            wheelComposable()
            LazyVerticalGrid(GridCells.Adaptive(cell), Modifier.weight(1f).fillMaxHeight(),
                             verticalArrangement = Arrangement.spacedBy(10.dp),
                             horizontalArrangement = Arrangement.spacedBy(9.dp),
                             content = OrbitalGridContent(shown, cfg, state, passenger, ctx, cell.value, onLaunch))
        }
    }
}

// ─────────────────────────────────────────────────────────────────────────────
//  APP DRAWER — a grid of launchable apps. Gated apps are shown locked.
// ─────────────────────────────────────────────────────────────────────────────

private sealed class DrawerItem {
    /**
     * A section title within the drawer list.
     */
    data class Header(val title: String) : DrawerItem()
    /**
     * One app with its signed-in-audio flag and its gate result.
     */
    data class App(val entry: AppEntry, val signedAudio: Boolean, val gated: Boolean) : DrawerItem()
}

// ─────────────────────────────────────────────────────────────────────────────
//  Medallion-styled app orb: raised dark disc with a status-coloured rim,
//  the app icon (or its initial) inside, and the label underneath.
// ─────────────────────────────────────────────────────────────────────────────
@Composable
internal fun MedallionAppOrb(
    entry: AppEntry,
    gated: Boolean,
    signedAudio: Boolean,
    cell: Dp,
    onClick: () -> Unit,
) {
    val p = LocalAmni.current
    val icon = rememberAppIcon(entry.packageName)
    // The core is the cell size minus 22dp, but at least 64dp: 97dp gives 75dp and 114dp gives
    // 92dp.
    val orb = (cell - 22.dp).coerceAtLeast(64.dp)          // medallion core diameter
    val hot = signedAudio || entry.category == AppCategory.MEDIA
    // Rim priority: gated beats signed audio or media, which beats navigation; everything else
    // gets the plain line colour.
    val rim = when {
        gated -> p.err.copy(alpha = 0.7f)
        hot -> p.acc
        entry.category == AppCategory.NAV -> p.gold
        else -> p.line2
    }
    Column(
        Modifier.clickable(onClick = onClick).padding(vertical = 3.dp),
        verticalArrangement = Arrangement.spacedBy(5.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(Modifier.size(orb), contentAlignment = Alignment.Center) {
            // The hub disc: dark, rim tinted by status, icon inside.
            Box(
                Modifier
                    .fillMaxSize()
                    .shadow(7.dp, CircleShape)
                    .clip(CircleShape)
                    .background(Brush.radialGradient(listOf(p.panel2, p.panel)))
                    .border(1.8f.dp, rim, CircleShape)
                    .padding(6.dp),
                contentAlignment = Alignment.Center,
            ) {
                // The icon is null while it is still loading or when it cannot be read, so the
                // capital initial shows until an image arrives.
                if (icon != null) {
                    Image(icon, entry.label, Modifier.fillMaxSize().clip(CircleShape))
                } else {
                    Text(
                        entry.label.take(1).uppercase(), color = p.ink,
                        fontSize = 21.sp, fontWeight = FontWeight.Bold,
                    )
                }
            }
            // Status badge: a lock when gated, a tick for signed audio.
            if (gated) {
                // The lock badge sits top-right; it takes priority, so a gated app never shows the
                // signed tick.
                Box(
                    Modifier.align(Alignment.TopEnd).size(22.dp)
                        .clip(CircleShape).background(p.bg).border(1.dp, p.err, CircleShape),
                    contentAlignment = Alignment.Center,
                ) { Icon(Icons.Rounded.Lock, "gated", Modifier.size(12.dp), tint = p.err) }
            } else if (signedAudio) {
                // The tick sits bottom-right and appears only for ungated signed-audio apps.
                Box(
                    Modifier.align(Alignment.BottomEnd).size(20.dp)
                        .clip(CircleShape).background(p.acc),
                    contentAlignment = Alignment.Center,
                ) { Text("✓", color = p.onAcc, fontSize = 10.sp, fontWeight = FontWeight.Bold) }
            }
        }
        // The label is held to one line and ellipsised so every orb keeps the same height.
        Text(
            entry.label, color = p.ink, fontSize = 11.5.sp,
            fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis, maxLines = 1,
        )
    }
}

private fun avatarColor(label: String): Color {
    val hues = listOf(0.58f, 0.10f, 0.46f, 0.34f, 0.70f, 0.22f, 0.82f, 0.50f)
    // The mask clears the sign bit so the modulo never goes negative. A hash of -5 becomes
    // 2147483643, which is 3 mod 8, giving hue 0.34.
    val h = hues[(label.hashCode() and 0x7fffffff) % hues.size]
    // The hue fraction is scaled to degrees: 0.34 gives 122.4°, with fixed saturation and
    // lightness.
    return Color.hsl(h * 360f, 0.6f, 0.46f)
}

// Pointy-top hexagon outline for the honeycomb cells.
private object HexagonCellShape : Shape {
    /**
     * The path is rebuilt from each cell's size, so the hexagon scales with the cell.
     */
    override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline =
        Outline.Generic(buildHexagonPath(size))
}

/**
 * Honeycomb layout: the apps are split into rows of hexagon cells sized to the available width,
 * with every odd row shifted by half a cell so the cells interlock.
 */
@Composable
private fun HoneycombHexGrid(entries: List<AppEntry>, config: DriveConfig, state: DriveState,
                     passenger: Boolean, buttonSize: Dp, onLaunch: (AppEntry) -> Unit) {
    val a = LocalAmni.current
    // The stroke width is converted to pixels once, for the Canvas draw lambdas.
    val stroke = with(LocalDensity.current) { 1.5.dp.toPx() }
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // The cell is clamped to 88–128dp, and its height is 8% taller than its width.
        val cell = buttonSize.coerceIn(88.dp, 128.dp)
        val cellH = cell * 1.08f
        val gap = 8.dp
        // Half a cell is reserved for the shifted odd rows. At 800dp wide with 114dp cells:
        // (800−57)/122 = 6.09, so 6 columns; never fewer than 2.
        val cols = ((maxWidth - cell * 0.5f) / (cell + gap)).toInt().coerceAtLeast(2)
        // chunked leaves any remainder in a shorter last row.
        val rows = entries.chunked(cols)
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(vertical = 6.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // Odd rows start half a cell plus half a gap to the right, so their cells sit between
            // the cells of the rows above and below.
            rows.forEachIndexed { ri, row ->
                Row(Modifier.padding(start = if (ri % 2 == 1) (cell + gap) * 0.5f else 0.dp),
                    horizontalArrangement = Arrangement.spacedBy(gap), verticalAlignment = Alignment.Top) {
                    row.forEach { app ->
                        val allowed = !isGated(app, config, state, passenger)
                        val icon = rememberAppIcon(app.packageName)
                        // The hexagon shape is used for both the clip and the background, so the
                        // gradient and the click ripple stay inside the hexagon.
                        Box(Modifier.size(cell, cellH).clip(HexagonCellShape)
                            .background(Brush.verticalGradient(listOf(a.panel2, a.panel)), HexagonCellShape)
                            .clickable(onClick = HoneycombLaunchAction(onLaunch, app)),
                            contentAlignment = Alignment.Center) {
                            // The outline is drawn under the content, with the not-allowed flag
                            // passed in.
                            Canvas(Modifier.fillMaxSize(), onDraw = HoneycombStrokeDraw(!allowed, a, stroke))
                            Column(Modifier.padding(horizontal = 10.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                if (icon != null) Image(bitmap = icon, contentDescription = app.label, modifier = Modifier.size(cell * 0.44f).clip(CircleShape))
                                else Text(app.label.take(1).uppercase(), color = a.acc, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                                Text(app.label, color = a.ink, fontSize = 10.5.sp, fontWeight = FontWeight.SemiBold,
                                    textAlign = TextAlign.Center, overflow = TextOverflow.Ellipsis, maxLines = 1)
                            }
                        }
                    }
                }
            }
        }
    }
}

// Oval "capsule" row: launcher icon in a circle + label + category sub-line
// + a "→" badge (a lock while gated).
@Composable
internal fun StadiumCapsuleAppRow(
    app: AppEntry,
    gated: Boolean,
    signedAudio: Boolean,
    onClick: () -> Unit,
) {
    val p = LocalAmni.current
    val icon = rememberAppIcon(app.packageName)
    // A 999dp corner radius on a 58dp-high row makes both ends fully round.
    val shape = RoundedCornerShape(999.dp)

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(58.dp)
            .shadow(5.dp, shape)
            .clip(shape)
            .background(Brush.horizontalGradient(listOf(p.panel2, p.panel)), shape)
            .border(
                1.2.dp,
                when {
                    // The border shows gated first, then signed audio, else a neutral hairline.
                    gated -> p.err.copy(alpha = .65f)
                    signedAudio -> p.acc.copy(alpha = .65f)
                    else -> p.hairline
                },
                shape,
            )
            .clickable { onClick() }
            .padding(horizontal = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Real launcher icon inside a circle (falls back to a tiny in-palette
        // letter tile only if the icon can't be read).
        Box(
            modifier = Modifier
                .size(44.dp)
                .clip(CircleShape)
                .background(p.panel)
                .border(1.dp, p.hairline, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            if (icon != null) {
                Image(
                    bitmap = icon,
                    contentDescription = app.label,
                    modifier = Modifier
                        .size(34.dp)
                        .clip(CircleShape),
                )
            } else {
                Text(
                    app.label.take(1).uppercase(),
                    color = p.acc,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }

        Column(Modifier.weight(1f)) {
            Text(
                app.label,
                color = p.ink,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
            )
            // The subtitle falls back to the category name in sentence case, e.g. NAV becomes
            // "Nav".
            Text(
                when {
                    gated -> "Gated while moving · rear unlocked"
                    signedAudio -> "✓ Signed in on phone · Audio"
                    else -> app.category.name.lowercase().replaceFirstChar { it.uppercase() }
                },
                color = if (signedAudio) p.acc else p.soft,
                fontSize = 9.5.sp,
                fontFamily = FontFamily.Monospace,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
            )
        }

        // The trailing badge shows a lock on a tinted background when gated, and an arrow
        // otherwise.
        Box(
            modifier = Modifier
                .size(32.dp)
                .clip(CircleShape)
                .background(if (gated) p.err.copy(alpha = .16f) else p.accDim),
            contentAlignment = Alignment.Center,
        ) {
            if (gated) {
                Icon(
                    Icons.Rounded.Lock,
                    contentDescription = "gated",
                    tint = p.err,
                    modifier = Modifier.size(14.dp),
                )
            } else {
                Text(
                    "→",
                    color = p.acc,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace,
                )
            }
        }
    }
}

// True when the gate does not allow the app on the driver's display.
fun isGated(app: AppEntry, cfg: DriveConfig, state: DriveState, passenger: Boolean): Boolean =
    !GateManager.decide(GateResolver.input(app.category, DisplayRole.PRIMARY_DRIVER, state, cfg, passenger)).allow

// One app tile: its icon or initial, a lock mark for gated apps, and its label.
@Composable
internal fun AppCell(entry: AppEntry, gated: Boolean, cell: Dp, onClick: () -> Unit) {
    val p = LocalAmni.current
    val icon = rememberAppIcon(entry.packageName)
    // Sizes follow the cell: at 114dp the icon box is 76dp and the image 62dp.
    val shape = RoundedCornerShape(20.dp)
    Column(
        modifier = Modifier
            .shadow(7.dp, shape, ambientColor = p.acc.copy(alpha = 0.05f), spotColor = Color.Black.copy(alpha = 0.35f))
            .clip(shape).background(p.surfaceBrush, shape).border(1.dp, p.hairline, shape)
            .clickable(onClick = onClick).padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box {
            Box(
                modifier = Modifier.size(cell - 38.dp).clip(RoundedCornerShape(18.dp))
                    .background(p.panel2).border(1.dp, p.hairline, RoundedCornerShape(18.dp)),
                contentAlignment = Alignment.Center,
            ) {
                if (icon != null) {
                    Image(
                        bitmap = icon, contentDescription = entry.label,
                        modifier = Modifier.size(cell - 52.dp).clip(RoundedCornerShape(14.dp)),
                    )
                } else {
                    Text(entry.label.take(1).uppercase(), color = p.ink, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                }
            }
            // The outer Box stacks the lock over the icon box's top-right corner.
            if (gated) {
                Box(
                    modifier = Modifier.align(Alignment.TopEnd).size(26.dp).clip(CircleShape)
                        .background(p.panel).border(1.dp, p.err.copy(alpha = 0.65f), CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(Icons.Rounded.Lock, "gated", tint = p.err, modifier = Modifier.size(13.dp))
                }
            }
        }
        // The label is held to one line and ellipsised so cells in a grid row stay aligned.
        Text(entry.label, color = p.soft, fontSize = 12.sp, fontWeight = FontWeight.Medium,
            maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/**
 * Loads an app's launcher icon off the main thread for the drawer list.
 * Returns null while loading / if the package can't be resolved.
 */
@Composable
fun rememberAppIcon(pkg: String): ImageBitmap? {
    val ctx = LocalContext.current
    // The producer restarts whenever pkg changes.
    return produceState<ImageBitmap?>(initialValue = null, pkg) {
        value = withContext(Dispatchers.IO) {
            // runCatching turns any failure, such as a package that is not installed, into a null
            // result.
            runCatching {
                val drawable = ctx.packageManager.getApplicationIcon(pkg)
                // Every icon is rasterised to 96×96 ARGB_8888 pixels, whatever size it is drawn
                // at.
                val processed = drawable.toBitmap(
                    width = 96, height = 96, config = Bitmap.Config.ARGB_8888,
                )
                // Converted so Compose Image can draw it.
                processed.asImageBitmap()
            }.getOrNull()
        }
    }.value
}
