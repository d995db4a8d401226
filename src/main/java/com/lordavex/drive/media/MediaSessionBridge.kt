package com.lordavex.drive.media

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.Bundle
import android.provider.Settings
import android.util.Log

import androidx.core.app.NotificationManagerCompat

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Reads the system's active MediaSession (any play app) + transport control. */
object MediaSessionBridge {
    private const val TAG = "Amni.MediaBridge"
    private val _nowPlaying = MutableStateFlow<NowPlaying?>(null)
    val nowPlaying: StateFlow<NowPlaying?> = _nowPlaying.asStateFlow()

    private var controller: MediaController? = null
    // All active controllers (not just the main one), so a specific player can be
    // picked by package.
    private var activeControllers: List<MediaController> = emptyList()
    private var started = false
    private var appRef: Context? = null

    /**
     * Access means this package is an enabled notification listener, which getActiveSessions needs
     * for the listener component.
     */
    fun hasAccess(ctx: Context): Boolean =
        NotificationManagerCompat.getEnabledListenerPackages(ctx).contains(ctx.packageName)

    fun requestAccess(ctx: Context) {
        // FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start this screen, and a missing
        // settings screen is swallowed instead of crashing.
        runCatching {
            ctx.startActivity(
                Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    }

    /** Installs the active-sessions listener if not yet started, otherwise re-reads
     *  the active sessions. */
    fun ensureStarted(ctx: Context) { if (!started) start(ctx) else refreshSessions(ctx.applicationContext) }

    fun start(ctx: Context) {
        if (!hasAccess(ctx)) return
        val app = ctx.applicationContext
        appRef = app
        // Already listening, so only re-read the sessions rather than adding a second listener.
        if (started) { refreshSessions(app); return }
        val msm = app.getSystemService(Context.MEDIA_SESSION_SERVICE) as MediaSessionManager
        val component = ComponentName(app, AmniNotifListener::class.java)
        runCatching {
            msm.addOnActiveSessionsChangedListener({ attach(app, it) }, component)
            attach(app, msm.getActiveSessions(component))
            // Set only after the listener and first attach succeed, so a failed start is retried
            // on the next call.
            started = true
            Log.i(TAG, "bridge started")
        }.onFailure { Log.w(TAG, "start failed ${it.message}") }
    }

    /** `addOnActiveSessionsChangedListener` ne se déclenche que quand la liste des
     *  sessions change : on relit donc ici les sessions actives, sans dépendre d'un
     *  événement externe. */
    private fun refreshSessions(app: Context) {
        if (!hasAccess(app)) return
        val msm = app.getSystemService(Context.MEDIA_SESSION_SERVICE) as MediaSessionManager
        val component = ComponentName(app, AmniNotifListener::class.java)
        runCatching { attach(app, msm.getActiveSessions(component)) }
    }

    private val controllerCb = object : MediaController.Callback() {
        override fun onPlaybackStateChanged(state: PlaybackState?) { publish(appRef) }
        override fun onMetadataChanged(metadata: MediaMetadata?) { publish(appRef) }
        // Clear the dead session, then re-read the list so another live player can take over.
        override fun onSessionDestroyed() { controller = null; _nowPlaying.value = null; appRef?.let { refreshSessions(it) } }
    }

    private fun attach(ctx: Context, list: List<MediaController>?) {
        activeControllers = list.orEmpty()
        // Prefer a playing session, then a paused one, else the first
        val pick = activeControllers
            .sortedByDescending { if (it.playbackState?.state == PlaybackState.STATE_PLAYING) 2 else if (it.playbackState?.state == PlaybackState.STATE_PAUSED) 1 else 0 }
            .firstOrNull()
        // Detach from the previous controller first so its events stop publishing; if the same
        // controller is picked again it is simply re-registered.
        controller?.unregisterCallback(controllerCb)
        controller = pick
        pick?.registerCallback(controllerCb)
        // With an empty list, pick is null and publish clears nowPlaying.
        publish(ctx)
    }

    /** Find a specific live controller by package; without a package, the main one. */
    private fun findController(pkg: String?): MediaController? =
        if (pkg.isNullOrBlank()) controller
        else activeControllers.firstOrNull { it.packageName.equals(pkg, true) }
            ?: controller?.takeIf { it.packageName.equals(pkg, true) }

    private fun publish(ctx: Context? = null) {
        // Local copy, because callbacks can replace controller while this runs.
        val c = controller
        if (c == null) { _nowPlaying.value = null; return }
        val md = c.metadata
        // Friendly app name of the source player
        val label = ctx?.let {
            // Label order: system app label, then the previous label of the same package, then
            // the last package segment capitalised, e.g. "com.spotify.music" gives "Music".
            runCatching { it.packageManager.getApplicationLabel(it.packageManager.getApplicationInfo(c.packageName, 0)).toString() }.getOrNull()
        } ?: _nowPlaying.value?.takeIf { it.pkg == c.packageName }?.appLabel
            ?: c.packageName.substringAfterLast('.').replaceFirstChar { ch -> ch.uppercase() }
        _nowPlaying.value = NowPlaying(
            pkg = c.packageName,
            appLabel = label,
            title = md?.getString(MediaMetadata.METADATA_KEY_TITLE).orEmpty(),
            artist = md?.getString(MediaMetadata.METADATA_KEY_ARTIST)
                ?: md?.getString(MediaMetadata.METADATA_KEY_ALBUM_ARTIST).orEmpty(),
            art = md?.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART)
                ?: md?.getBitmap(MediaMetadata.METADATA_KEY_ART)
                ?: md?.getBitmap(MediaMetadata.METADATA_KEY_DISPLAY_ICON),
            // Distinguer "en lecture" de "en pause/arrêt".
            playing = c.playbackState?.state == PlaybackState.STATE_PLAYING,
        )
    }

    fun playPause(): Boolean {
        // Only the main controller; false means no session is attached.
        val c = controller ?: return false
        if (c.playbackState?.state == PlaybackState.STATE_PLAYING) c.transportControls.pause()
        else c.transportControls.play()
        return true
    }

    /** Toggle play/pause on a SPECIFIC player by package (e.g. "com.spotify.music"). */
    fun playPausePackage(pkg: String): Boolean {
        // Package match ignores case; false when no live session has that package.
        val c = findController(pkg) ?: return false
        if (c.playbackState?.state == PlaybackState.STATE_PLAYING) c.transportControls.pause()
        else c.transportControls.play()
        return true
    }

    /** Play a SPECIFIC media app by package. */
    fun playPackage(pkg: String): Boolean {
        val c = findController(pkg) ?: return false
        c.transportControls.play()
        return true
    }

    /** Search + play something on a SPECIFIC player by package, via playFromSearch. */
    fun playSearch(pkg: String, query: String): Boolean {
        val c = findController(pkg) ?: return false
        // No extras are passed, only the query.
        c.transportControls.playFromSearch(query, Bundle())
        return true
    }

    /**
     * A null or blank pkg targets the main controller.
     */
    fun next(pkg: String? = null): Boolean { val c = findController(pkg) ?: return false; c.transportControls.skipToNext(); return true }
    fun prev(pkg: String? = null): Boolean { val c = findController(pkg) ?: return false; c.transportControls.skipToPrevious(); return true }
    fun play(): Boolean { val c = controller ?: return false; c.transportControls.play(); return true }
}
