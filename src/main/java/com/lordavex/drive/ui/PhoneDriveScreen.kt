/*
 * Shows the phone's driving screen: a tab strip, a short notice line, and either turn-by-turn
 * directions or an apps-and-media pane. PhoneDriveScreen owns the shared state. It polls the
 * active route, reads location from the app's tracker, and keeps the current step index. It turns
 * these into a NavGuide plan, which DirectionsPane draws. AppsPane reads now-playing data from
 * MediaSessionBridge and sends launches back through the onLaunch wrapper, which can post a
 * notice. Both panes switch between a two-column layout and a single column using the same wide
 * flag, worked out once from the available size.
 */
package com.lordavex.drive.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lordavex.drive.AmniDriveApp
import com.lordavex.drive.aa.AaNavState
import com.lordavex.drive.gate.AppCategory
import com.lordavex.drive.gate.GateDecision
import com.lordavex.drive.launcher.AppEntry
import com.lordavex.drive.launcher.RealApps
import com.lordavex.drive.map.NavGuide
import com.lordavex.drive.media.MediaSessionBridge
import kotlinx.coroutines.delay

@Composable
fun PhoneDriveScreen(
    apps: List<AppEntry>,
    onLaunch: (AppEntry) -> GateDecision,
    onFullDashboard: () -> Unit,
    onOpenSettings: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val b = LocalAmni.current
    val ctx = LocalContext.current
    // Requires the application object to be an AmniDriveApp; the cast throws for any other
    // application class.
    val app = ctx.applicationContext as AmniDriveApp
    val location by app.tracker.location.collectAsState()
    // Kept as the state object itself, not only a delegate, so PhoneDriveNoticeLaunch can write
    // notices into it from outside this function.
    val noticeState = remember { mutableStateOf<String?>(null) }
    var notice by noticeState
    // Only PhoneDriveTabsContent receives this state, so a tab picked there overrides the
    // automatic choice until it is set back to null.
    val userTabState = remember { mutableStateOf<Int?>(null) }
    val userTab by userTabState // null = auto

    // Active route, polled from AaNavState.
    val routeState = remember { mutableStateOf(AaNavState.route) }
    var route by routeState
    // Keyed on Unit, so this loop runs for as long as the screen stays composed and is cancelled
    // when it leaves. It compares by identity, so a new route object replaces the old one even if
    // the two are equal; in the worst case a change shows up about 700 ms late.
    LaunchedEffect(Unit) {
        while (true) {
            val r = AaNavState.route
            if (r !== route) route = r
            kotlinx.coroutines.delay(700)
        }
    }

    // With no tab picked by the user, an active route opens Directions (0) and no route opens Apps
    // (1).
    val tab = userTab ?: (if (route != null) 0 else 1)

    // A new or cleared route starts guidance from its first step again, in the same composition,
    // so no plan of the new route is ever made from the old route's step.
    var stepIdx by remember(route) { mutableStateOf(0) }
    // Recomputed whenever the route, the location fix or the step index changes. It stays null
    // until both a route and a location exist, which is what makes DirectionsPane show its
    // placeholder.
    val plan = remember(route, location, stepIdx) {
        route?.let { r -> location?.let { NavGuide.plan(r, it.latitude, it.longitude, stepIdx) } }
    }
    // Feeds the step NavGuide chose back into stepIdx, so the next plan starts its search from
    // there. Once they match, the check stops the cycle. For example, if stepIdx is 0 and the plan
    // reports idx 2, stepIdx becomes 2 and the plan is rebuilt once more with 2.
    LaunchedEffect(plan?.now?.idx) {
        plan?.now?.idx?.let { if (it != stepIdx) stepIdx = it }
    }

    // Keyed on the notice text, so a newer notice restarts the 3.5 s timer and only the latest one
    // is cleared.
    LaunchedEffect(notice) { if (notice != null) { delay(3500); notice = null } }

    // Multiplies by 2.23694, the metres-per-second to miles-per-hour factor, and truncates the
    // result. For example, 13.4 gives 29.97, which shows as 29 MPH; no fix shows 0.
    val speedMph = ((location?.speed ?: 0f) * 2.23694f).toInt()
    // Rebuilt only when onLaunch changes, so AppsPane gets a stable callback that can report
    // GateDecision results through noticeState.
    val launchApp = remember(onLaunch) { PhoneDriveNoticeLaunch(onLaunch, noticeState) }

    BoxWithConstraints(
        modifier
            .fillMaxSize()
            .background(b.bg)
            .safeScreen()
            .padding(10.dp),
    ) {
        // Width must exceed height by more than 15%. For example, 800×600 dp is wide because 800 >
        // 690, while a square or portrait 400×800 dp area is not.
        val wide = maxWidth > maxHeight * 1.15f

        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // ── tabs + dashboard + settings ──
            ChipFlow(gap = 6.dp) { PhoneDriveTabsContent(tab, onFullDashboard, onOpenSettings, userTabState)() }

            notice?.let {
                Text(it, color = b.gold, fontSize = 11.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
            }

            // Takes all height left after the tabs and notice, so each pane receives a bounded
            // area to fill.
            Box(Modifier.weight(1f).fillMaxWidth()) {
                if (tab == 0) {
                    DirectionsPane(plan, route != null, wide, speedMph,
                        onEnd = PhoneDriveClearRoute(routeState), onSearch = onFullDashboard)
                } else {
                    AppsPane(apps, wide, onLaunch = launchApp)
                }
            }
        }
    }
}

// ═════════════════════════════════════════════════════════════════════════════
// DIRECTIONS — current step and the steps after it. Two columns on wide
// screens, one scrolling column otherwise.
// ═════════════════════════════════════════════════════════════════════════════

@Composable
private fun DirectionsPane(
    plan: NavGuide.Plan?,
    hasRoute: Boolean,
    wide: Boolean,
    speedMph: Int,
    onEnd: () -> Unit,
    onSearch: () -> Unit,
) {
    val b = LocalAmni.current
    // Without a plan, hasRoute tells apart a route still waiting for a location fix from having no
    // route at all. The early return keeps Hero and NextList from running with a null plan.
    if (plan == null) {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            Text("↑", color = b.dim, fontSize = 64.sp, fontWeight = FontWeight.Bold)
            Text(
                if (hasRoute) "WAITING FOR GPS…" else "NO ROUTE YET",
                color = b.ink, fontSize = 15.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace, textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(6.dp))
            Text(
                if (hasRoute)
                    "Directions appear here as soon as the phone has a location fix."
                else
                    "Pick a destination on the car screen, or open the full dashboard to search. Step-by-step directions show here.",
                color = b.soft, fontSize = 12.5.sp, textAlign = TextAlign.Center,
                modifier = Modifier.widthIn(max = 420.dp), lineHeight = 18.sp,
            )
            Spacer(Modifier.height(12.dp))
            // Only offered when there is no route; while waiting for GPS there is nothing to
            // search.
            if (!hasRoute) PhoneChip("🔎 SET DESTINATION", true, onClick = onSearch)
        }
        return
    }

    // Hero card: current maneuver, big.
    @Composable
    fun Hero(modifier: Modifier) {
        // Local to this function and declared after the null return, so plan is non-null here. The
        // card scrolls by itself only when wide; in the single-column layout the outer column
        // already scrolls, and a nested vertical scroll would get unbounded height.
        Column(
            modifier
                .clip(RoundedCornerShape(18.dp))
                .background(b.panel)
                .border(1.dp, b.acc.copy(alpha = 0.55f), RoundedCornerShape(18.dp))
                .then(if (wide) Modifier.verticalScroll(rememberScrollState()) else Modifier)
                .padding(14.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text(plan.now.arrow, color = b.acc, fontSize = if (wide) 64.sp else 92.sp,
                fontWeight = FontWeight.Bold, lineHeight = if (wide) 70.sp else 100.sp)
            // Once arrived, the distance is replaced by ARRIVED while the arrow and instruction
            // still show.
            Text(if (plan.arrived) "ARRIVED" else plan.now.distText, color = b.ink,
                fontSize = if (wide) 30.sp else 40.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
            Text(plan.now.text, color = b.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center, lineHeight = 22.sp)
            // The street name is added only when it is non-blank and not already part of the
            // instruction, compared case-insensitively, so it is never shown twice.
            if (plan.now.street.isNotBlank() && !plan.now.text.contains(plan.now.street, ignoreCase = true)) {
                Text(plan.now.street, color = b.soft, fontSize = 12.sp, fontFamily = FontFamily.Monospace, textAlign = TextAlign.Center)
            }
            Spacer(Modifier.height(6.dp))
            // Remaining distance, estimated time and the caller's speed, formatted by NavGuide
            // helpers into one monospace line.
            Text(
                "${NavGuide.remainText(plan.remainingM)} LEFT · ${NavGuide.etaText(plan.remainingS)} · $speedMph MPH",
                color = b.dim, fontSize = 10.5.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace, textAlign = TextAlign.Center,
            )
        }
    }

    // Next steps list.
    @Composable
    fun NextList(modifier: Modifier) {
        Column(modifier.then(if (wide) Modifier.verticalScroll(rememberScrollState()) else Modifier),
            verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // An empty next list means the current step is the final one; the END ROUTE chip below
            // still shows.
            Text(if (plan.next.isEmpty()) "THIS IS THE LAST STEP" else "THEN",
                color = b.dim, fontSize = 10.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
            plan.next.forEach { s ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(b.panel2.copy(alpha = 0.85f))
                        .border(1.dp, b.hairline, RoundedCornerShape(12.dp))
                        .padding(horizontal = 12.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Text(s.arrow, color = b.acc, fontSize = 24.sp, fontWeight = FontWeight.Bold,
                        modifier = Modifier.widthIn(min = 28.dp), textAlign = TextAlign.Center)
                    Text(s.text, color = b.ink, fontSize = 13.sp, maxLines = 3, overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f))
                    Text(s.distText, color = b.soft, fontSize = 11.sp, fontFamily = FontFamily.Monospace, fontWeight = FontWeight.Bold)
                }
            }
            Spacer(Modifier.height(4.dp))
            // onEnd is the PhoneDriveClearRoute wrapper built from routeState, so ending changes
            // the state this screen reads its route from.
            PhoneChip("■ END ROUTE", false, onClick = onEnd)
        }
    }

    // Wide screens split the space evenly side by side, and each half scrolls by itself. Otherwise
    // the cards stack in one scrolling column.
    if (wide) {
        Row(
            Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Hero(Modifier.weight(1f).fillMaxHeight())
            NextList(Modifier.weight(1f).fillMaxHeight())
        }
    } else {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Hero(Modifier.fillMaxWidth())
            NextList(Modifier.fillMaxWidth())
        }
    }
}

// ═════════════════════════════════════════════════════════════════════════════
// APPS & MEDIA — gallery of media and navigation apps plus a now-playing card.
// ═════════════════════════════════════════════════════════════════════════════

@Composable
private fun AppsPane(apps: List<AppEntry>, wide: Boolean, onLaunch: (AppEntry) -> Unit) {
    val b = LocalAmni.current
    val ctx = LocalContext.current
    val nowPlaying by MediaSessionBridge.nowPlaying.collectAsState()
    // Changing tickState is the only way to force a fresh media-access check here; the
    // request-access chip receives it for that reason.
    val tickState = remember { mutableStateOf(0) }
    val tick by tickState
    // Runs once each time this pane enters composition, which includes every switch back to the
    // Apps tab.
    LaunchedEffect(Unit) { MediaSessionBridge.ensureStarted(ctx) }
    // Re-check media access whenever the tick or the now-playing state changes.
    val access = remember(tick, nowPlaying) { MediaSessionBridge.hasAccess(ctx) }

    // Both lists are recomputed only when the apps list changes. Navigation apps are sorted by
    // lowercased label, so case does not affect the order.
    val media = remember(apps) { RealApps.mediaApps(ctx, apps) }
    val nav = remember(apps) { apps.filter { it.category == AppCategory.NAV }.sortedBy { it.label.lowercase() } }

    // Now-playing card with transport controls.
    @Composable
    fun Now(modifier: Modifier) {
        Column(
            modifier
                .clip(RoundedCornerShape(18.dp))
                .background(b.panel)
                .border(1.dp, b.hairline, RoundedCornerShape(18.dp))
                .padding(14.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            val np = nowPlaying
            // With nothing playing, the card explains the situation, and offers the access chip
            // only when access is missing. return@Column then skips the artwork and controls.
            if (np == null) {
                Text("NOTHING PLAYING", color = b.dim, fontSize = 12.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
                Text(
                    if (access) "Start a song in any app below and the controls appear here."
                    else "Turn on media access so Amni-Drive can show and control what's playing.",
                    color = b.soft, fontSize = 12.sp, textAlign = TextAlign.Center,
                )
                if (!access) {
                    PhoneChip("ENABLE MEDIA ACCESS", true, AppsPaneNowCardRequestAccess(ctx, tickState))
                }
                return@Column
            }
            if (np.art != null) {
                Image(
                    bitmap = np.art.asImageBitmap(),
                    contentDescription = null,
                    modifier = Modifier.size(if (wide) 84.dp else 120.dp).clip(RoundedCornerShape(12.dp)),
                    contentScale = ContentScale.Crop,
                )
            }
            // A blank title falls back to the app label. The subtitle below drops blank parts, so
            // an empty artist with app label "X" shows just "X".
            Text(np.title.ifBlank { np.appLabel }, color = b.ink, fontSize = 17.sp, fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Text(listOf(np.artist, np.appLabel).filter { it.isNotBlank() }.joinToString(" · "),
                color = b.soft, fontSize = 12.sp, textAlign = TextAlign.Center, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                TransportBtn("⏮", big = false, onClick = AppsPaneNowCardPrev(np))
                // The middle button shows pause while playing and play otherwise. Each button gets
                // a wrapper bound to this snapshot np.
                TransportBtn(if (np.playing) "⏸" else "▶", big = true, onClick = AppsPaneNowCardPlayPause(np))
                TransportBtn("⏭", big = false, onClick = AppsPaneNowCardNext(np))
            }
        }
    }

    // Gallery of installed media + navigation apps.
    @Composable
    fun Gallery(modifier: Modifier) {
        Column(modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            if (media.isNotEmpty()) {
                Text("MEDIA APPS · OPENS THE REAL APP", color = b.dim, fontSize = 10.sp,
                    fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
                ChipFlow(gap = 6.dp) { AppsPaneGridContent(media, onLaunch)() }
            }
            if (nav.isNotEmpty()) {
                Text("NAVIGATION APPS", color = b.dim, fontSize = 10.sp,
                    fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
                ChipFlow(gap = 6.dp) { AppsPaneNavContent(nav, onLaunch)() }
            }
            if (media.isEmpty() && nav.isEmpty()) {
                Text("No media or navigation apps found on this phone.", color = b.soft, fontSize = 12.sp)
            }
        }
    }

    if (wide) {
        Row(
            Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // On wide screens the caller adds scrolling to the now-playing card. In the stacked
            // layout it keeps its natural height and the gallery takes the rest, scrolling by
            // itself.
            Now(Modifier.weight(1f).fillMaxHeight().verticalScroll(rememberScrollState()))
            Gallery(Modifier.weight(1f).fillMaxHeight())
        }
    } else {
        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Now(Modifier.fillMaxWidth())
            Gallery(Modifier.weight(1f).fillMaxWidth())
        }
    }
}

@Composable
private fun TransportBtn(label: String, big: Boolean, onClick: () -> Unit) {
    val b = LocalAmni.current
    // A 99 dp corner radius is more than half of either size (64 or 52 dp), so the button is drawn
    // as a full circle.
    Box(
        Modifier
            .size(if (big) 64.dp else 52.dp)
            .clip(RoundedCornerShape(99.dp))
            .background(if (big) b.acc else b.panel2)
            .border(1.dp, if (big) b.acc else b.hairline, RoundedCornerShape(99.dp))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // Text on the accent-filled large button is white on light themes and near-black on dark
        // ones. Small buttons use the normal ink colour.
        Text(label, color = if (big) (if (b.isLight) Color.White else Color(0xFF05070A)) else b.ink, fontSize = if (big) 24.sp else 20.sp)
    }
}

// Phone-side chip with a 44dp minimum touch target.
@Composable
internal fun PhoneChip(label: String, on: Boolean, onClick: () -> Unit) {
    val b = LocalAmni.current
    // The 44 dp minimum height holds even for short labels. The on state fills the chip with the
    // accent colour and uses the same contrast rule as TransportBtn.
    Box(
        Modifier
            .defaultMinSize(minHeight = 44.dp)
            .clip(RoundedCornerShape(11.dp))
            .background(if (on) b.acc else b.panel2)
            .border(1.dp, if (on) b.acc else b.hairline, RoundedCornerShape(11.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = label,
            color = if (on) (if (b.isLight) Color.White else Color(0xFF05070A)) else b.ink,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Monospace,
        )
    }
}
