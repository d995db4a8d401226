/*
 * Finds installed audio apps and starts playback in one of them through a chain of fallbacks: an
 * existing media session via MediaSessionBridge, a media-button broadcast aimed at the app, a
 * MediaBrowserCompat connection to its browser service, and finally a global play key sent through
 * AudioManager. The top-level helpers feed a Compose UI through shared state holders. loadFolder
 * subscribes to a browser node and fills a BrowseNode list, and it only accepts results for the
 * folder on top of the path stack. syncFromController copies controller metadata and playback
 * state into those holders. runSongSearch and startVoiceSongSearch send a typed or spoken query to
 * the controller, the session bridge or wakeAndPlay.
 */
package com.lordavex.drive.media

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.os.SystemClock
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.KeyEvent
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.lordavex.drive.launcher.AppEntry
import com.lordavex.drive.voice.VoiceSearch
import java.util.LinkedHashSet

/**
 * Discovers audio apps on the device and starts playback in them through
 * media sessions, media browser services and media-button broadcasts.
 */
object MediaBrowserHub {
  private const val TAG = "Amni.MediaHub"

  /**
   * Well-known audio app packages, used as a fallback to the receiver/service
   * queries.
   */
  private val KNOWN_AUDIO_PKGS = listOf(
    "com.spotify.music", "com.spotify.lite", "com.google.android.apps.youtube.music",
    "com.apple.android.music", "com.amazon.mp3", "com.audible.application",
    "com.pandora.android", "au.com.shiftyjelly.pocketcasts", "com.soundcloud.android",
    "com.aspiro.tidal", "deezer.android.app", "org.videolan.vlc", "com.maxmpz.audioplayer",
  )

  /**
   * Checks run cheapest first, and the short-circuiting || reaches the PackageManager lookup only
   * when the list and substring checks fail. For example, "com.example.musicplayer" matches on
   * "music" without any query.
   */
  fun isAudioApp(ctx: Context, pkg: String): Boolean {
    // The lowercased copy is used only for the substring checks; findBrowserComponent still gets
    // the name as given.
    val p = pkg.lowercase()
    return KNOWN_AUDIO_PKGS.any { it.equals(p, ignoreCase = true) } ||
      p.contains("spotify") || p.contains("pandora") || p.contains("audible") ||
      p.contains("pocketcasts") || p.contains("soundcloud") || p.contains("music") ||
      findBrowserComponent(ctx, pkg) != null
  }

  /**
   * Audio-capable apps currently installed: packages exporting a
   * `MediaBrowserService` or a media-button receiver (excluding this app),
   * plus any installed package from the known-audio list.
   */
  fun discoverInstalledAudioPackages(ctx: Context): Set<String> {
    // Each query sits in its own runCatching, so one failing lookup does not stop the others.
    val pm = ctx.packageManager
    // The LinkedHashSet drops duplicates and keeps discovery order: browser-service packages
    // first, then media-button receivers, then installed known packages.
    val out = LinkedHashSet<String>()

    runCatching {
      pm.queryIntentServices(Intent("android.media.browse.MediaBrowserService"), 0)
        .forEach { info -> info.serviceInfo?.packageName?.let { if (it != ctx.packageName) out.add(it) } }
    }
    runCatching {
      pm.queryBroadcastReceivers(Intent(Intent.ACTION_MEDIA_BUTTON), 0)
        .forEach { info -> info.activityInfo?.packageName?.let { if (it != ctx.packageName) out.add(it) } }
    }

    // Known packages are only added when they are actually installed.
    KNOWN_AUDIO_PKGS.forEach { pkg ->
      if (runCatching { pm.getPackageInfo(pkg, 0) }.isSuccess) out.add(pkg)
    }

    return out
  }

  /**
   * Best-effort resolution of a provider's `MediaBrowserService` component.
   * The advertised service is tried first; Spotify packages also get
   * package-specific fallback class names.
   */
  fun findBrowserComponent(ctx: Context, pkg: String): ComponentName? {
    // setPackage limits the lookup to pkg, and only the first matching service is used; any
    // exception becomes null.
    val advertised = runCatching {
      ctx.packageManager.queryIntentServices(
        Intent("android.media.browse.MediaBrowserService").setPackage(pkg), 0
      ).firstOrNull()?.serviceInfo
    }.getOrNull()
    if (advertised != null) return ComponentName(advertised.packageName, advertised.name)

    // startsWith matches "com.spotify.music" but not "com.spotify.lite", so only the former tries
    // these class names.
    if (pkg.startsWith("com.spotify.music")) {
      val candidates = listOf(
        "com.spotify.music.libs.mediabrowserservice.SpotifyMediaBrowserService",
        "com.spotify.mobile.android.service.media.MediaService",
      )
      for (cls in candidates) {
        val c = ComponentName(pkg, cls)
        // getServiceInfo throws when the component is not declared, so isSuccess means the class
        // exists in the package.
        if (runCatching { ctx.packageManager.getServiceInfo(c, 0) }.isSuccess) return c
      }
    }
    return null
  }

  /**
   * Start playback in [pkg]. When [searchQuery] is non-blank the provider is
   * asked to play a matching item.
   */
  fun wakeAndPlay(ctx: Context, pkg: String, searchQuery: String? = null) {
    // The application context is used because the browser callbacks and delayed handlers can
    // outlive the caller.
    val appCtx = ctx.applicationContext
    MediaSessionBridge.ensureStarted(appCtx)
    // An existing media session for the package is tried first.
    if (!searchQuery.isNullOrBlank()) {
      // If the session bridge cannot start the search, the query is kept and passed down the rest
      // of the chain.
      if (MediaSessionBridge.playSearch(pkg, searchQuery)) return
    } else if (MediaSessionBridge.playPackage(pkg)) return
    // The targeted play key is sent on every path past the session attempt, whether or not a
    // browser component exists.
    sendTargetedMediaButton(appCtx, pkg, KeyEvent.KEYCODE_MEDIA_PLAY)
    val component = findBrowserComponent(appCtx, pkg)
    if (component == null) {
      // No browser service: retry the session shortly, else fall back to a global play key.
      android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
        // After 450 ms the session is tried again, since the app may have registered one in
        // response to the key; otherwise the global play key is sent.
        if (!MediaSessionBridge.playPackage(pkg)) dispatchGlobalPlay(appCtx)
      }, 450)
      return
    }
    // The browser is declared before the callback so onConnected can reach it. It is assigned
    // before connect is called, so the null guard in onConnected only matters if construction
    // fails.
    var browser: MediaBrowserCompat? = null
    val cb = object : MediaBrowserCompat.ConnectionCallback() {
      override fun onConnected() {
        val b = browser ?: return
        // Any failure while building the controller or sending the command triggers the global
        // play key.
        val ok = runCatching {
          val controller = MediaControllerCompat(appCtx, b.sessionToken)
          if (!searchQuery.isNullOrBlank()) {
            controller.transportControls.playFromSearch(searchQuery, Bundle())
          } else {
            controller.transportControls.play()
          }
        }.isSuccess
        if (!ok) dispatchGlobalPlay(appCtx)
        // Keep the connection open for a while so the play command can take effect.
        android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
          // The disconnect is delayed by CONNECT_HOLD_MS (9.5 s) and runs in runCatching, so an
          // already-dropped connection does no harm.
          runCatching { b.disconnect() }
        }, CONNECT_HOLD_MS)
      }

      override fun onConnectionFailed() {
        // A failed connection repeats the targeted key and then also sends the global one.
        sendTargetedMediaButton(appCtx, pkg, KeyEvent.KEYCODE_MEDIA_PLAY)
        dispatchGlobalPlay(appCtx)
      }
    }
    // The extras ask the service for its recent-items root.
    val extras = Bundle().apply { putBoolean("android.service.media.extra.RECENT", true) }
    browser = MediaBrowserCompat(appCtx, component, cb, extras)
    // connect only starts an asynchronous connection. Results arrive through cb, and only an
    // exception thrown by the call itself leads to the global fallback here.
    if (runCatching { browser!!.connect() }.isFailure) dispatchGlobalPlay(appCtx)
  }

  /**
   * Deliver a media-button key (down and up) directly to [pkg]'s own
   * media-button receiver(s), or to the package itself when none resolve.
   * Spotify additionally gets its widget play broadcast for the play key.
   */
  fun sendTargetedMediaButton(ctx: Context, pkg: String, keyCode: Int) {
    // The down and up events share one timestamp.
    val now = SystemClock.uptimeMillis()
    val receivers = runCatching {
      ctx.packageManager.queryBroadcastReceivers(
        Intent(Intent.ACTION_MEDIA_BUTTON).setPackage(pkg), 0
      )
    }.getOrElse { emptyList() }
    // For each action, every resolved receiver gets an explicit broadcast; two receivers, for
    // example, give four broadcasts. FLAG_INCLUDE_STOPPED_PACKAGES lets apps in the stopped state
    // receive it.
    listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).forEach { action ->
      val event = KeyEvent(now, now, action, keyCode, 0)
      if (receivers.isNotEmpty()) {
        receivers.forEach { ri ->
          val intent = Intent(Intent.ACTION_MEDIA_BUTTON)
            .setComponent(ComponentName(ri.activityInfo.packageName, ri.activityInfo.name))
            .putExtra(Intent.EXTRA_KEY_EVENT, event)
            .addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES or Intent.FLAG_RECEIVER_FOREGROUND)
          runCatching { ctx.sendBroadcast(intent) }
        }
      } else {
        // When no receiver resolves, a broadcast limited to the package is sent instead.
        val intent = Intent(Intent.ACTION_MEDIA_BUTTON).setPackage(pkg)
          .putExtra(Intent.EXTRA_KEY_EVENT, event)
          .addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES or Intent.FLAG_RECEIVER_FOREGROUND)
        runCatching { ctx.sendBroadcast(intent) }
      }
    }
    // The Spotify widget broadcast goes out once, after the key pair, and only for the play key.
    if (pkg.contains("spotify", ignoreCase = true) && keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
      runCatching {
        ctx.sendBroadcast(Intent("com.spotify.mobile.android.ui.widget.PLAY")
          .setPackage(pkg).addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES))
      }
    }
  }

  /**
   * AudioManager routes this key to whichever session the system picks, which need not be the
   * requested package.
   */
  private fun dispatchGlobalPlay(ctx: Context) {
    val am = ctx.getSystemService(Context.AUDIO_SERVICE) as android.media.AudioManager
    val now = SystemClock.uptimeMillis()
    am.dispatchMediaKeyEvent(KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY, 0))
    am.dispatchMediaKeyEvent(KeyEvent(now, now, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY, 0))
  }

  private const val CONNECT_HOLD_MS = 9500L
}

internal fun loadFolder(
    pathStack: SnapshotStateList<Pair<String, String>>,
    browser: MutableState<MediaBrowserCompat?>,
    items: SnapshotStateList<BrowseNode>,
    parentId: String, label: String, push: Boolean,
) {
    // With no browser, or a disconnected one, the function returns before touching pathStack.
    val b = browser.value ?: return
    if (!b.isConnected) return
    // push is false for a refresh or a return to a folder already on the stack, so the stack is
    // left unchanged.
    if (push) pathStack.add(parentId to label)
    // Unsubscribing first means a repeated load of the same id does not keep an earlier callback
    // attached.
    runCatching { b.unsubscribe(parentId) }
    b.subscribe(parentId, object : MediaBrowserCompat.SubscriptionCallback() {
        override fun onChildrenLoaded(pid: String, children: MutableList<MediaBrowserCompat.MediaItem>) {
            // Late results for a folder the user has left are dropped. For example, with "albums"
            // on top, children for "root" are ignored; with an empty stack, any result is
            // accepted.
            val top = pathStack.lastOrNull()?.first
            if (top != null && top != parentId) return
            items.clear()
            // At most 57 children are shown.
            for (c in children.take(57)) {
                val d = c.description
                // An item with no id in either place gets an empty string.
                val mediaId = (c.mediaId ?: d.mediaId ?: "")
                items.add(BrowseNode(
                    mediaId,
                    d.title?.toString()?.ifBlank { "Untitled" } ?: "Untitled",
                    d.subtitle?.toString() ?: "",
                    c.isBrowsable, c.isPlayable,
                    d.iconBitmap))
            }
        }
    })
}

internal fun syncFromController(
    localTitle: MutableState<String>,
    localArtist: MutableState<String>,
    localArt: MutableState<Bitmap?>,
    durMs: MutableState<Long>,
    pState: MutableState<PlaybackStateCompat?>,
    localPlaying: MutableState<Boolean>,
    c: MediaControllerCompat?,
) {
    // Title, artist, art and duration are updated only when metadata exists; otherwise their
    // previous values stay.
    c?.metadata?.let { md ->
        localTitle.value = md.getString(MediaMetadataCompat.METADATA_KEY_TITLE) ?: ""
        localArtist.value = md.getString(MediaMetadataCompat.METADATA_KEY_ARTIST)
            ?: md.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ARTIST) ?: ""
        localArt.value = md.getBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART)
            ?: md.getBitmap(MediaMetadataCompat.METADATA_KEY_ART)
            ?: md.getBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON)
        // getLong returns 0 when the duration key is absent.
        durMs.value = md.getLong(MediaMetadataCompat.METADATA_KEY_DURATION)
    }
    // Playback state is always overwritten, and it becomes null when there is no controller.
    pState.value = c?.playbackState
    // A null state gives s == null, which sets localPlaying to false. Buffering counts as playing.
    pState.value?.state.let { s ->
        localPlaying.value = (s == PlaybackStateCompat.STATE_PLAYING ||
            s == PlaybackStateCompat.STATE_BUFFERING)
    }
}

internal fun runSongSearch(app: AppEntry, ctx: Context, ctrl: MutableState<MediaControllerCompat?>, query: String) {
    val q = query.trim()
    if (q.isEmpty()) return
    val c = ctrl.value
    // When a controller exists, the bridge and wakeAndPlay are not tried, even if the call throws.
    if (c != null) runCatching { c.transportControls.playFromSearch(q, Bundle()) }
    else if (!MediaSessionBridge.playSearch(app.packageName, q))
        MediaBrowserHub.wakeAndPlay(ctx, app.packageName, q)
}

internal fun startVoiceSongSearch(
    ctx: Context,
    voiceStatus: MutableState<String?>,
    searchQuery: MutableState<String>,
    app: AppEntry,
    ctrl: MutableState<MediaControllerCompat?>,
    showKb: MutableState<Boolean>,
) {
    // The first lambda receives status updates, and the second receives the recognised text; null
    // or blank results do nothing.
    VoiceSearch.listen(ctx, { voiceStatus.value = it }) { q ->
        if (!q.isNullOrBlank()) {
            // The search field is updated to show the spoken query before the search runs.
            searchQuery.value = q
            runSongSearch(app, ctx, ctrl, q)
            voiceStatus.value = "Playing \"$q\""
            showKb.value = false
        }
    }
}
