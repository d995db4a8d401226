/*
 * Draws the dashboard chrome. Every composable reads its colours from LocalAmni, and every button
 * is a ChromeChip. Rail and BottomCenterDock send page taps through the same
 * BottomCenterDock*Action objects, so a page change reaches the caller the same way from either;
 * the lit chip is the one equal to the current page. The status bars show drive state, speed and
 * weather as passed in. The banners and the gate sheet turn taps into the caller's callbacks.
 * Nothing here holds state; every look follows the arguments.
 */
package com.lordavex.drive.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lordavex.drive.gate.DriveState
import com.lordavex.drive.map.RouteStep
import com.lordavex.drive.map.TurnGuidance
import com.lordavex.drive.media.IncomingMsg
import com.lordavex.drive.weather.WeatherNow

/** A rounded chip button of the dashboard chrome; [on] fills it with the accent. */
@Composable
internal fun ChromeChip(label: String, on: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier, small: Boolean = false) {
    // When on, both fill and border use the accent, so the border merges into the fill. When off,
    // the panel fill gets a hairline border.
    val p = LocalAmni.current
    // Modifier order matters. clip comes before background so the fill stays inside the rounded
    // shape. clickable comes before padding, so the padded area also takes taps.
    Box(
        modifier
            .clip(RoundedCornerShape(10.dp))
            .background(if (on) p.acc else p.panel2)
            .border(1.dp, if (on) p.acc else p.hairline, RoundedCornerShape(10.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = if (small) 7.dp else 10.dp, vertical = if (small) 5.dp else 7.dp),
        contentAlignment = Alignment.Center,
    ) {
        // maxLines = 1 keeps every chip a single line high. Text on the accent fill uses onAcc,
        // and ink otherwise.
        Text(label, color = if (on) p.onAcc else p.ink, fontSize = if (small) 10.sp else 11.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace, maxLines = 1)
    }
}

/** Side rail: menu, the three pages and the driving gate. [show] adds the labels. */
@Composable
internal fun Rail(page: DrivePage, gateOn: Boolean, onMenu: () -> Unit, onPage: (DrivePage) -> Unit, onToggleGate: () -> Unit, width: Dp, show: Boolean) {
    val p = LocalAmni.current
    // Chips here are small and stretch to the rail's width. The panel is drawn at 92% opacity, so
    // what lies behind the rail shows faintly.
    Column(
        Modifier.width(width).fillMaxHeight().background(p.panel.copy(alpha = 0.92f)).padding(vertical = 6.dp, horizontal = 3.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        ChromeChip("☰", false, onMenu, Modifier.fillMaxWidth(), small = true)
        // With show off, the rail uses single-symbol labels. A chip is lit only when page equals
        // its own page, so for any page other than HOME, APPS or NAV none of the three is lit.
        ChromeChip(if (show) "HOME" else "⌂", page == DrivePage.HOME, BottomCenterDockHomeAction(onPage), Modifier.fillMaxWidth(), small = true)
        ChromeChip(if (show) "APPS" else "▦", page == DrivePage.APPS, BottomCenterDockAppsAction(onPage), Modifier.fillMaxWidth(), small = true)
        ChromeChip(if (show) "NAV" else "➤", page == DrivePage.NAV, BottomCenterDockNavAction(onPage), Modifier.fillMaxWidth(), small = true)
        // The chip shows the closed lock and the accent fill while gateOn is true. A tap only
        // calls onToggleGate, so the caller owns the flag.
        ChromeChip(if (gateOn) "🔒" else "🔓", gateOn, onToggleGate, Modifier.fillMaxWidth(), small = true)
    }
}

/** Full status bar for the map layout: drive state, speed, weather and passenger mode. */
@Composable
internal fun TopBar(driveState: DriveState, speedMph: Int, weather: WeatherNow?, passenger: Boolean) {
    val p = LocalAmni.current
    Row(
        Modifier.fillMaxWidth().background(p.panel.copy(alpha = 0.94f)).padding(horizontal = 12.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // MOVING is drawn in gold and every other state in the accent. The label is the enum
        // constant's name as declared.
        Text(driveState.name, color = if (driveState == DriveState.MOVING) p.gold else p.acc, fontSize = 12.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
        Text("$speedMph MPH", color = p.ink, fontSize = 12.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
        // With null weather the text is left out and the spacing closes up.
        if (weather != null) Text("${weather.emoji} ${weather.tempF}° ${weather.label}", color = p.soft, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
        if (passenger) Text("PASSENGER", color = p.acc, fontSize = 11.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
    }
}

/** Compact status strip for the car surface and dual panes, with its quick buttons. */
@Composable
internal fun CarStatusStrip(
    driveState: DriveState,
    speedMph: Int,
    weather: WeatherNow?,
    passenger: Boolean,
    campusSpeedCap: Dp,
    voiceActive: Boolean,
    otaOffer: Boolean,
    onOtaCheck: () -> Unit,
    onVoice: () -> Unit,
    onLayout: () -> Unit,
    onMedia: () -> Unit,
    onWidgets: () -> Unit,
) {
    val p = LocalAmni.current
    Row(
        Modifier.fillMaxWidth().background(p.panel.copy(alpha = 0.9f)).padding(horizontal = 8.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("$speedMph MPH", color = p.ink, fontSize = 11.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
        // Passenger mode replaces the drive state in this strip, while TopBar shows both.
        Text(if (passenger) "PASSENGER" else driveState.name, color = p.soft, fontSize = 10.sp, fontFamily = FontFamily.Monospace)
        if (weather != null) Text("${weather.emoji}${weather.tempF}°", color = p.soft, fontSize = 10.sp, fontFamily = FontFamily.Monospace)
        // A positive campusSpeedCap reserves an empty gap of exactly that width; zero or less adds
        // nothing.
        if (campusSpeedCap > 0.dp) Box(Modifier.width(campusSpeedCap))
        // The weighted spacer takes all spare width, pushing the chips after it to the right end
        // of the strip.
        Box(Modifier.weight(1f))
        // The update chip appears only while otaOffer is true, and it is always drawn lit.
        if (otaOffer) ChromeChip("⬆ UPDATE", true, CarStatusStripInstallUpdateAction(onOtaCheck), small = true)
        // The mic chip is lit while voiceActive is true. Like the chips after it, its tap goes
        // through a wrapper object around the given callback.
        ChromeChip("🎤", voiceActive, CarStatusStripVoiceAction(onVoice), small = true)
        ChromeChip("LAYOUT", false, CarStatusStripOpenLayoutAction(onLayout), small = true)
        ChromeChip("MEDIA", false, CarStatusStripOpenMediaAction(onMedia), small = true)
        ChromeChip("WIDGETS", false, CarStatusStripOpenWidgetsAction(onWidgets), small = true)
    }
}

/** Bottom dock: menu, the three pages, media, layout, widgets and the gate. */
@Composable
internal fun BottomCenterDock(
    page: DrivePage,
    gateOn: Boolean,
    labels: Boolean,
    onMenu: () -> Unit,
    onNavigate: (DrivePage) -> Unit,
    onMedia: () -> Unit,
    onLayout: () -> Unit,
    onWidgets: () -> Unit,
    onToggleGate: () -> Unit,
) {
    val p = LocalAmni.current
    // spacedBy with CenterHorizontally keeps the chips grouped in the middle when the row is wider
    // than they need.
    Row(
        Modifier.fillMaxWidth().background(p.panel.copy(alpha = 0.94f)).padding(horizontal = 8.dp, vertical = 5.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Here labels only switches chip size; the text stays the same either way, unlike in Rail.
        ChromeChip("☰", false, onMenu, small = !labels)
        ChromeChip("HOME", page == DrivePage.HOME, BottomCenterDockHomeAction(onNavigate), small = !labels)
        ChromeChip("APPS", page == DrivePage.APPS, BottomCenterDockAppsAction(onNavigate), small = !labels)
        ChromeChip("NAV", page == DrivePage.NAV, BottomCenterDockNavAction(onNavigate), small = !labels)
        ChromeChip("🎵", false, onMedia, small = !labels)
        ChromeChip("▤", false, onLayout, small = !labels)
        ChromeChip("✚", false, onWidgets, small = !labels)
        // The gate chip works as in Rail: it is lit and locked while gateOn, and a tap only asks
        // the caller to flip the flag.
        ChromeChip(if (gateOn) "🔒" else "🔓", gateOn, onToggleGate, small = !labels)
    }
}

/** The next manoeuvre while a route runs, with the step after it and the voice toggle. */
@Composable
internal fun TurnBanner(cue: TurnGuidance.Cue, next: RouteStep?, voiceOn: Boolean, onToggleVoice: () -> Unit, auto: Boolean, modifier: Modifier = Modifier) {
    val p = LocalAmni.current
    // In auto mode the banner is shorter, with less vertical padding, a smaller arrow and no
    // next-step line.
    Row(
        modifier.clip(RoundedCornerShape(14.dp)).background(p.panel.copy(alpha = 0.96f)).border(1.5.dp, p.acc, RoundedCornerShape(14.dp))
            .padding(horizontal = 12.dp, vertical = if (auto) 6.dp else 9.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(cue.arrow, color = p.acc, fontSize = if (auto) 22.sp else 28.sp, fontWeight = FontWeight.Bold)
        Column {
            // TurnGuidance.distText turns cue.distM into the shown distance text.
            Text(TurnGuidance.distText(cue.distM), color = p.ink, fontSize = 14.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
            // The cue text is cut to one line with an ellipsis, so long instructions cannot make
            // the banner taller.
            Text(cue.text, color = p.soft, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The following step appears only as an arrow, from arrowFor with its type and
            // modifier. It shows only when a next step exists and auto is off.
            if (next != null && !auto) Text("then " + TurnGuidance.arrowFor(next.type, next.modifier), color = p.dim, fontSize = 11.sp)
        }
        // The sound chip is lit while voiceOn is true; a tap only calls onToggleVoice.
        ChromeChip(if (voiceOn) "🔊" else "🔇", voiceOn, onToggleVoice, small = true)
    }
}

/** The latest incoming message: read it aloud or skip it. */
@Composable
internal fun MsgBanner(msg: IncomingMsg, onRead: () -> Unit, onDismiss: () -> Unit, compact: Boolean, modifier: Modifier = Modifier) {
    val p = LocalAmni.current
    // A compact banner spans 96% of the available width instead of 70%, and allows one message
    // line instead of two.
    Row(
        modifier.fillMaxWidth(if (compact) 0.96f else 0.7f).clip(RoundedCornerShape(14.dp)).background(p.panel.copy(alpha = 0.97f))
            .border(1.dp, p.hairline, RoundedCornerShape(14.dp)).padding(horizontal = 12.dp, vertical = 7.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weighted text column takes the width left after the two chips, so the chips keep
        // their size and long texts are cut with an ellipsis.
        Column(Modifier.weight(1f)) {
            Text("💬 ${msg.sender} · ${msg.appLabel}", color = p.acc, fontSize = 11.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(msg.text, color = p.ink, fontSize = 12.sp, maxLines = if (compact) 1 else 2, overflow = TextOverflow.Ellipsis)
        }
        ChromeChip("🔊 READ", false, MsgBannerOnRead(onRead), small = true)
        ChromeChip("SKIP", false, MsgBannerOnDismiss(onDismiss), small = true)
    }
}

/** The gate refused [app]: confirm a passenger, send it to the rear screen, or dismiss. */
@Composable
internal fun GateSheet(app: com.lordavex.drive.launcher.AppEntry, rearAvailable: Boolean, onRear: () -> Unit, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    val p = LocalAmni.current
    // The whole scrim is clickable and dismisses, so a tap on the dimmed area cancels the sheet.
    Box(Modifier.fillMaxSize().background(p.scrim).clickable(onClick = GateSheetDismiss(onDismiss)), contentAlignment = Alignment.Center) {
        Column(
            Modifier.fillMaxWidth(0.8f).clip(RoundedCornerShape(18.dp)).background(p.panel).border(1.dp, p.hairline, RoundedCornerShape(18.dp))
                .clickable(enabled = false) {}.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text("${app.label} is blocked while driving", color = p.ink, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Text("A passenger can confirm, or open it on the rear screen.", color = p.soft, fontSize = 12.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Confirm is the only lit chip. REAR SCREEN appears only when rearAvailable is
                // true. CANCEL uses the same dismiss wrapper as the scrim.
                ChromeChip("I'M THE PASSENGER", true, GatePassengerAction(onConfirm))
                if (rearAvailable) ChromeChip("REAR SCREEN", false, GateRearAction(onRear))
                ChromeChip("CANCEL", false, GateSheetDismiss(onDismiss))
            }
        }
    }
}
