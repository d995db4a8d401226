package com.lordavex.drive.ui

import android.location.Location
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.lordavex.drive.config.DriveConfig
import com.lordavex.drive.helium.HeliumDrumCockpit
import com.lordavex.drive.launcher.AppEntry
import com.lordavex.drive.map.RouteResult
import com.lordavex.drive.weather.WeatherNow
import kotlin.ranges.coerceIn

/**
 * This host lays out the cockpit for the chosen TileLayout and orientation. In every branch the
 * map and media content are each handed to exactly one slot. Map content is always asked for with
 * false, and media content with dense.
 */
@Composable
fun BespokeLayoutHost(
    layout: TileLayout, pad: Dp, gap: Dp, dense: Boolean, swapMapMedia: Boolean,
    location: Location?, speedMph: Int, route: RouteResult?, weather: WeatherNow?, cfg: DriveConfig,
    hasAmniMap: Boolean, useAmniMap: Boolean, carSurface: Boolean,
    embeddedMediaApp: AppEntry?,
    embeddedWebApp: WebAppEntry?,
    mediaHint: String?,
    allApps: List<AppEntry>,
    onQuickLaunch: (AppEntry) -> Unit,
    onOpenAllApps: () -> Unit,
    onOpenOrbSearch: () -> Unit,
    onVoice: (() -> Unit)?,
    onOpenMapStudio: () -> Unit,
    onToggleAmniMap: () -> Unit,
    onOpenMediaPicker: () -> Unit,
    onClearMediaApp: () -> Unit,
    onToggleExpand: (String) -> Unit,
    map: @Composable (Modifier, Boolean) -> Unit,
    media: @Composable (Modifier, Boolean) -> Unit,
    widgets: @Composable (Modifier) -> Unit,
) {
    val theme = LocalAmni.current

    // These wrappers put map and media into circular pods. Layouts that use bare panes call map or
    // media directly instead.
    val mapDialPod: @Composable (Modifier) -> Unit = { mod ->
        BespokeCircularMapPod(
            modifier = mod,
            location = location,
            speedMph = speedMph,
            route = route,
            hasAmniMap = hasAmniMap,
            useAmniMap = useAmniMap,
            carSurface = carSurface,
            onOpenSearch = onOpenOrbSearch,
            onVoice = onVoice,
            onOpenStudio = onOpenMapStudio,
            onToggleEngine = onToggleAmniMap,
            onExpand = remember(onToggleExpand) { { onToggleExpand("MAP") } },
            mapContent = map
        )
    }
    val mediaDialPod: @Composable (Modifier) -> Unit = { mod ->
        BespokeCircularMediaPod(
            modifier = mod,
            embeddedMediaApp = embeddedMediaApp,
            embeddedWebApp = embeddedWebApp,
            mediaHint = mediaHint,
            onOpenMediaPicker = onOpenMediaPicker,
            onClearMediaApp = onClearMediaApp,
            onExpand = remember(onToggleExpand) { { onToggleExpand("MEDIA") } },
            portholeFallback = media
        )
    }

    BoxWithConstraints(Modifier.fillMaxSize().padding(pad)) {
        // The 5% margin means near-square areas lay out as landscape. For example, 800dp by 780dp
        // is portrait (800 > 819 is false, so no), while 800dp by 760dp is portrait (800 > 798).
        val tallPortrait = maxHeight > maxWidth * 1.05f
        when (layout) {
            TileLayout.DRUM_3D -> {
                // This picks the first preset whose light flag matches the current theme, so entry
                // order decides between presets with the same flag. AMNI_DARK is used only when no
                // entry matches.
                val uiThemeDrum = AmniPreset.entries.firstOrNull { it.light == theme.isLight }
                    ?: AmniPreset.AMNI_DARK
                HeliumDrumCockpit(
                    theme = UiTheme(uiThemeDrum),
                    speedMph = speedMph,
                    weather = weather,
                    mapContent = { mod -> map(mod, false) },
                    mediaContent = { mod -> media(mod, dense) },
                    appsContent = { mod -> CircularRotaryAppsPod(allApps, onQuickLaunch, onOpenAllApps, mod) },
                    onOpenSettings = onOpenMapStudio,
                    modifier = Modifier.fillMaxSize()
                )
            }
            // Twin chrono: map and media dials flank a centre stack of speed and weather dials;
            // in portrait they stack with a row of speed, weather and app dials between them.
            TileLayout.TWIN_CHRONO -> {
                if (tallPortrait) {
                    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(gap), horizontalAlignment = Alignment.CenterHorizontally) {
                        if (!swapMapMedia) {
                            // In portrait the weights belong to the position, not the content. The
                            // top dial gets 1.1 and the bottom gets 1.05 whether or not map and
                            // media are swapped.
                            mapDialPod(Modifier.weight(1.1f).fillMaxWidth())
                        } else {
                            mediaDialPod(Modifier.weight(1.1f).fillMaxWidth())
                        }
                        // This fixed 94dp row is taken out before the two weighted dials share
                        // what is left. The 90dp dials leave 4dp of vertical slack.
                        Row(Modifier.height(94.dp).fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.CenterVertically) {
                            CircularSpeedChrono(speedMph, route, Modifier.size(90.dp))
                            CircularWeatherDial(weather, Modifier.size(90.dp))
                            CircularRotaryAppsPod(allApps, onQuickLaunch, onOpenAllApps, Modifier.size(90.dp))
                        }
                        if (!swapMapMedia) {
                            mediaDialPod(Modifier.weight(1.05f).fillMaxWidth())
                        } else {
                            mapDialPod(Modifier.weight(1.05f).fillMaxWidth())
                        }
                    }
                } else {
                    // The centre spine is 34% of the available height, clamped to 92–148dp. For
                    // example, 360dp tall gives 122dp, and 200dp tall gives the 92dp floor.
                    val spineW = (maxHeight * 0.34f).coerceIn(92.dp, 148.dp)
                    Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(gap), verticalAlignment = Alignment.CenterVertically) {
                        if (!swapMapMedia) mapDialPod(Modifier.weight(1f).fillMaxHeight()) else mediaDialPod(Modifier.weight(1f).fillMaxHeight())
                        Column(Modifier.width(spineW).fillMaxHeight(), verticalArrangement = Arrangement.SpaceEvenly, horizontalAlignment = Alignment.CenterHorizontally) {
                            CircularSpeedChrono(speedMph, route, Modifier.weight(1f).fillMaxWidth())
                            // This fixed 5dp spacer sits between two weighted dials, so it is
                            // subtracted before they split the column height.
                            Spacer(Modifier.height(5.dp))
                            CircularWeatherDial(weather, Modifier.weight(1f).fillMaxWidth())
                        }
                        if (!swapMapMedia) mediaDialPod(Modifier.weight(1f).fillMaxHeight()) else mapDialPod(Modifier.weight(1f).fillMaxHeight())
                    }
                }
            }
            // Solar orbit: map dial at centre stage, speed and weather dials on one side,
            // media dial and app well on the other.
            TileLayout.SOLAR_ORBIT -> {
                if (tallPortrait) {
                    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(gap), horizontalAlignment = Alignment.CenterHorizontally) {
                        // swapMapMedia is not read in this layout. The map always holds the larger
                        // slot.
                        mapDialPod(Modifier.weight(1.35f).fillMaxWidth())
                        Row(Modifier.weight(0.95f).fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(gap), verticalAlignment = Alignment.Top) {
                            // There is no app dial in portrait here; only the landscape
                            // arrangement adds one.
                            Column(Modifier.weight(0.85f).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(gap), horizontalAlignment = Alignment.Start) {
                                CircularSpeedChrono(speedMph, route, Modifier.weight(1f).fillMaxWidth())
                                CircularWeatherDial(weather, Modifier.weight(1f).fillMaxWidth())
                            }
                            mediaDialPod(Modifier.weight(1.15f).fillMaxHeight())
                        }
                    }
                } else {
                    Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(gap), verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(0.62f).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(gap), horizontalAlignment = Alignment.CenterHorizontally) {
                            CircularSpeedChrono(speedMph, route, Modifier.weight(1f).fillMaxWidth())
                            CircularWeatherDial(weather, Modifier.weight(1f).fillMaxWidth())
                        }
                        mapDialPod(Modifier.weight(1.28f).fillMaxHeight())
                        Column(Modifier.weight(0.72f).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(gap), horizontalAlignment = Alignment.CenterHorizontally) {
                            mediaDialPod(Modifier.weight(1.18f).fillMaxWidth())
                            CircularRotaryAppsPod(allApps, onQuickLaunch, onOpenAllApps, Modifier.weight(0.82f).fillMaxWidth())
                        }
                    }
                }
            }
            // Orb centre: the map dial sits in the middle; the dials and the media fill the rails.
            TileLayout.ORB_CENTER -> {
                if (tallPortrait) {
                    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(gap), horizontalAlignment = Alignment.CenterHorizontally) {
                        mapDialPod(Modifier.weight(1.25f).fillMaxWidth())
                        // In portrait, the capsule deck (104dp) and the dial row (92dp), plus two
                        // gaps, are fixed. The map dial gets all remaining height.
                        CapsuleMediaDeck(
                            modifier = Modifier.height(104.dp).fillMaxWidth(),
                            embeddedMediaApp = embeddedMediaApp,
                            embeddedWebApp = embeddedWebApp,
                            mediaHint = mediaHint,
                            onOpenMediaPicker = onOpenMediaPicker,
                            onExpand = remember(onToggleExpand) { { onToggleExpand("MEDIA") } },
                            fallbackMedia = media
                        )
                        Row(Modifier.height(92.dp).fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Top) {
                            CircularSpeedChrono(speedMph, route, Modifier.size(88.dp))
                            CircularWeatherDial(weather, Modifier.size(88.dp))
                            CircularRotaryAppsPod(allApps, onQuickLaunch, onOpenAllApps, Modifier.size(88.dp))
                        }
                    }
                } else {
                    Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(gap), verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(0.58f).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(gap), horizontalAlignment = Alignment.CenterHorizontally) {
                            CircularSpeedChrono(speedMph, route, Modifier.weight(1f).fillMaxWidth())
                            CircularWeatherDial(weather, Modifier.weight(1f).fillMaxWidth())
                        }
                        mapDialPod(Modifier.weight(1.15f).fillMaxHeight())
                        Box(
                            Modifier.weight(0.95f).fillMaxHeight()
                                .clip(RoundedCornerShape(34.dp))
                                .border(1.2.dp, theme.acc.copy(alpha = 0.45f), RoundedCornerShape(34.dp))
                        ) {
                            // Landscape shows the bare media content in a bordered box instead of
                            // the circular media pod.
                            media(Modifier.fillMaxSize(), dense)
                        }
                    }
                }
            }
            // Horizon dials: full-bleed map with the speed and weather dials at the bottom left
            // and the media dial at the bottom right.
            TileLayout.HORIZON_DIALS -> {
                // The media dial diameter is 46% of the shorter side, clamped to 138–224dp. For a
                // 400dp short side this gives 184dp, and halfDia is 103dp.
                val leftDia = (minOf(maxWidth, maxHeight) * 0.46f).coerceIn(138.dp, 224.dp)
                val halfDia = leftDia * 0.56f
                // Children draw in order, so the dials added after the full-size map sit on top of
                // it.
                Box(Modifier.fillMaxSize()) {
                    Box(Modifier.fillMaxSize().clip(RoundedCornerShape(24.dp)).border(1.dp, theme.hairline, RoundedCornerShape(24.dp))) {
                        map(Modifier.fillMaxSize(), false)
                    }
                    Row(
                        Modifier.align(Alignment.BottomStart).padding(10.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Bottom
                    ) {
                        // The small dials clamp halfDia again to 84–118dp. At the 138dp floor,
                        // 77dp rises to 84dp. At the 224dp ceiling, 125dp falls to 118dp.
                        CircularSpeedChrono(speedMph, route, Modifier.size(halfDia.coerceIn(84.dp, 118.dp)))
                        CircularWeatherDial(weather, Modifier.size(halfDia.coerceIn(84.dp, 118.dp)))
                    }
                    // The media dial is sized to leftDia even though the dials on the left use the
                    // smaller halfDia.
                    Box(Modifier.align(Alignment.BottomEnd).padding(10.dp).size(leftDia)) {
                        mediaDialPod(Modifier.fillMaxSize())
                    }
                }
            }
            // Hex cockpit: chamfered pods for map and media, plus a widgets pod in landscape.
            TileLayout.HEX_COCKPIT -> {
                // The widgets pod appears only in landscape. swapMapMedia is ignored in portrait.
                if (tallPortrait) {
                    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(gap), horizontalAlignment = Alignment.Start) {
                        ChamferPod(Modifier.weight(1.25f).fillMaxWidth(), 24.dp, accentGlow = true) {
                            map(Modifier.fillMaxSize(), false)
                        }
                        ChamferPod(Modifier.weight(0.95f).fillMaxWidth(), 20.dp) {
                            media(Modifier.fillMaxSize(), dense)
                        }
                    }
                } else {
                    Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(gap), verticalAlignment = Alignment.CenterVertically) {
                        val mapPod: @Composable (Modifier) -> Unit = { mod ->
                            ChamferPod(mod, 24.dp, accentGlow = true) {
                                map(Modifier.fillMaxSize(), false)
                            }
                        }
                        val medPod: @Composable (Modifier) -> Unit = { mod ->
                            ChamferPod(mod, 20.dp) {
                                media(Modifier.fillMaxSize(), dense)
                            }
                        }
                        // Here a swap changes only the order, and each pod keeps its own weight:
                        // map 1.32, media 0.98. The widgets pod stays last either way.
                        if (!swapMapMedia) {
                            mapPod(Modifier.weight(1.32f).fillMaxHeight())
                            medPod(Modifier.weight(0.98f).fillMaxHeight())
                        } else {
                            medPod(Modifier.weight(0.98f).fillMaxHeight())
                            mapPod(Modifier.weight(1.32f).fillMaxHeight())
                        }
                        ChamferPod(Modifier.weight(0.56f).fillMaxHeight(), 18.dp) {
                            widgets(Modifier.fillMaxSize())
                        }
                    }
                }
            }
            // Capsule deck: wide map capsule on top; the bottom deck holds the media deck and,
            // outside portrait, the speed and weather dials.
            TileLayout.CAPSULE_DECK -> {
                Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(gap), horizontalAlignment = Alignment.Start) {
                    val capShape = RoundedCornerShape(42.dp)
                    Box(
                        Modifier.weight(1.42f).fillMaxWidth()
                            .shadow(8.dp, capShape)
                            .clip(capShape)
                            .border(1.5.dp, theme.acc.copy(alpha = 0.55f), capShape)
                    ) {
                        map(Modifier.fillMaxSize(), false)
                    }
                    Row(
                        Modifier.weight(0.72f).fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(gap),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        CapsuleMediaDeck(
                            modifier = Modifier.weight(1.65f).fillMaxHeight(),
                            embeddedMediaApp = embeddedMediaApp,
                            embeddedWebApp = embeddedWebApp,
                            mediaHint = mediaHint,
                            onOpenMediaPicker = onOpenMediaPicker,
                            onExpand = remember(onToggleExpand) { { onToggleExpand("MEDIA") } },
                            fallbackMedia = media
                        )
                        // In portrait the deck row holds only the media deck, so it takes the full
                        // width.
                        if (!tallPortrait) {
                            // Dial width is 28% of the whole host height, not of the deck row,
                            // clamped to 84–132dp. For example, 420dp gives 118dp.
                            val sw = (this@BoxWithConstraints.maxHeight * 0.28f).coerceIn(84.dp, 132.dp)
                            CircularSpeedChrono(speedMph, route, Modifier.fillMaxHeight().width(sw))
                            CircularWeatherDial(weather, Modifier.fillMaxHeight().width(sw))
                        }
                    }
                }
            }
            // Default: map and media panes side by side (swappable) next to a dial column;
            // in portrait the map sits above the media pane and the dials.
            else -> {
                // The corners run topStart, topEnd, bottomEnd, bottomStart. The 34dp rounding is
                // therefore on the start side of the main pane.
                val mainShape = RoundedCornerShape(34.dp, 12.dp, 12.dp, 34.dp)
                val sideShape = RoundedCornerShape(14.dp)
                // Portrait keeps the map on top whatever swapMapMedia says, and it has no app
                // dial.
                if (tallPortrait) {
                    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(gap), horizontalAlignment = Alignment.Start) {
                        Box(
                            Modifier.weight(1.3f).fillMaxWidth()
                                .clip(RoundedCornerShape(30.dp))
                                .border(1.4.dp, theme.acc.copy(alpha = 0.5f), RoundedCornerShape(30.dp))
                        ) {
                            map(Modifier.fillMaxSize(), false)
                        }
                        Row(Modifier.weight(0.95f).fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(gap), verticalAlignment = Alignment.Top) {
                            Box(
                                Modifier.weight(1.3f).fillMaxHeight()
                                    .clip(RoundedCornerShape(26.dp))
                                    .border(1.dp, theme.hairline, RoundedCornerShape(26.dp))
                            ) {
                                media(Modifier.fillMaxSize(), dense)
                            }
                            Column(Modifier.weight(0.7f).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(gap), horizontalAlignment = Alignment.CenterHorizontally) {
                                CircularSpeedChrono(speedMph, route, Modifier.weight(1f).fillMaxWidth())
                                CircularWeatherDial(weather, Modifier.weight(1f).fillMaxWidth())
                            }
                        }
                    }
                } else {
                    Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(gap), verticalAlignment = Alignment.CenterVertically) {
                        // The main pane is weighted at the golden ratio against the side pane. A
                        // swap exchanges the content and leaves the shapes and borders where they
                        // are.
                        Box(
                            Modifier.weight(1.618f).fillMaxHeight()
                                .clip(mainShape)
                                .border(1.4.dp, theme.acc.copy(alpha = 0.5f), mainShape)
                        ) {
                            if (!swapMapMedia) map(Modifier.fillMaxSize(), false) else media(Modifier.fillMaxSize(), dense)
                        }
                        Box(
                            Modifier.weight(1f).fillMaxHeight()
                                .clip(sideShape)
                                .border(1.dp, theme.hairline, sideShape)
                        ) {
                            if (!swapMapMedia) media(Modifier.fillMaxSize(), dense) else map(Modifier.fillMaxSize(), false)
                        }
                        Column(Modifier.weight(0.56f).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(gap), horizontalAlignment = Alignment.CenterHorizontally) {
                            CircularSpeedChrono(speedMph, route, Modifier.weight(1f).fillMaxWidth())
                            CircularWeatherDial(weather, Modifier.weight(1f).fillMaxWidth())
                            CircularRotaryAppsPod(allApps, onQuickLaunch, onOpenAllApps, Modifier.weight(1f).fillMaxWidth())
                        }
                    }
                }
            }
        }
        cfg.toString()
    }
}
