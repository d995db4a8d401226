// Stand-in for another app's media player (package stub.player): its media session (metadata and a
// playback state that follow the commands it gets), a small browsable library served by its
// MediaBrowserService, and its media-button receiver. [install] makes it resolvable and bindable
// under Robolectric and lists its session among the active ones, as installing and starting the
// app would on a device.
package stubs

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.media.session.MediaSession
import android.os.Binder
import android.os.Bundle
import android.os.IInterface
import android.os.Process
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.media.MediaBrowserServiceCompat
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

class MediaPlayerStub(ctx: Context) {
    class Song(val id: String, val title: String, val artist: String, val durationMs: Long)

    /** Folder id to (folder title, songs). */
    val library = linkedMapOf(
        "road" to ("Road Trip" to listOf(
            Song("road/1", "Open Highway", "The Milestones", 201_000),
            Song("road/2", "Desert Lights", "Nova Lane", 187_000))),
        "night" to ("Night Drive" to listOf(
            Song("night/1", "City After Dark", "Nova Lane", 243_000),
            Song("night/2", "Slow Tunnel", "Echo Park", 222_000))),
    )
    private val songs get() = library.values.flatMap { it.second }

    /** Commands received, as text: "play", "pause", "search jazz", "mediaId road/1", "next", "prev". */
    val commands = CopyOnWriteArrayList<String>()
    var current: Song? = null; private set
    var state = PlaybackStateCompat.STATE_NONE; private set

    val session = MediaSessionCompat(ctx, "stub.player").apply {
        setCallback(object : MediaSessionCompat.Callback() {
            override fun onPlay() { commands += "play"; play(current ?: songs.first()) }
            override fun onPause() { commands += "pause"; setState(PlaybackStateCompat.STATE_PAUSED) }
            override fun onPlayFromSearch(query: String?, extras: Bundle?) {
                commands += "search $query"
                val q = query.orEmpty().trim()
                val hit = songs.firstOrNull { it.title.contains(q, true) || it.artist.contains(q, true) }
                if (hit != null) play(hit) else setState(PlaybackStateCompat.STATE_ERROR)
            }
            override fun onPlayFromMediaId(mediaId: String?, extras: Bundle?) {
                commands += "mediaId $mediaId"
                songs.firstOrNull { it.id == mediaId }?.let { play(it) }
            }
            override fun onSkipToNext() { commands += "next"; step(1) }
            override fun onSkipToPrevious() { commands += "prev"; step(-1) }
        })
        isActive = true
        routeControllerCalls(mediaSession as MediaSession)
    }

    /**
     * The system's media session service: a controller's command (play, pause, next, playFromSearch,
     * sendCommand, …) reaches the session's callback as onPlay, onPause, onNext, onPlayFromSearch,
     * onCommand. Robolectric leaves a session's token without that link, so the token is given one.
     */
    private fun routeControllerCalls(fwk: MediaSession) {
        val cbStub = MediaSession::class.java.getDeclaredField("mCbStub").apply { isAccessible = true }.get(fwk)
        val iface = Class.forName("android.media.session.ISessionController")
        lateinit var proxy: Any
        val binder = object : Binder() { override fun queryLocalInterface(d: String) = proxy as IInterface }
        proxy = Proxy.newProxyInstance(iface.classLoader, arrayOf(iface)) { _, m, args ->
            val a = args ?: emptyArray()
            when (m.name) {
                "asBinder" -> binder
                "getPackageName" -> PKG
                "getTag" -> "stub.player"
                else -> {
                    val target = if (m.name == "sendCommand") "onCommand" else "on" + m.name.replaceFirstChar { it.uppercase() }
                    cbStub.javaClass.methods.firstOrNull { it.name == target && it.parameterCount == a.size + 2 }
                        ?.invoke(cbStub, a[0], Process.myPid(), Process.myUid(), *a.drop(1).toTypedArray())
                    when (m.returnType) {
                        java.lang.Boolean.TYPE -> false
                        java.lang.Integer.TYPE -> 0
                        java.lang.Long.TYPE -> 0L
                        else -> null
                    }
                }
            }
        }
        MediaSession.Token::class.java.getDeclaredField("mBinder").apply { isAccessible = true }.set(fwk.sessionToken, proxy)
    }

    /** The user starts a song in the player itself. */
    fun userPlays(songId: String) { songs.firstOrNull { it.id == songId }?.let { play(it) } }

    /** The system's view of this session, as another app's MediaSessionManager lists it. */
    private var systemController: MediaController? = null

    private fun step(by: Int) {
        val i = songs.indexOf(current).coerceAtLeast(0)
        play(songs[(i + by).mod(songs.size)])
    }

    private var metadata: MediaMetadataCompat? = null
    private var playback: PlaybackStateCompat? = null

    private fun play(s: Song) {
        current = s
        metadata = MediaMetadataCompat.Builder()
            .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, s.id)
            .putString(MediaMetadataCompat.METADATA_KEY_TITLE, s.title)
            .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, s.artist)
            .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, s.durationMs)
            .build()
        session.setMetadata(metadata)
        setState(PlaybackStateCompat.STATE_PLAYING)
    }

    private fun setState(st: Int) {
        state = st
        playback = PlaybackStateCompat.Builder()
            .setActions(PlaybackStateCompat.ACTION_PLAY or PlaybackStateCompat.ACTION_PAUSE or
                PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH or PlaybackStateCompat.ACTION_SKIP_TO_NEXT or
                PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS)
            .setState(st, 0L, 1f)
            .build()
        session.setPlaybackState(playback)
        mirror()
    }

    /** Robolectric's controllers hold their own copy of state and metadata: keep the listed one current. */
    private fun mirror() {
        val c = systemController ?: return
        val sc = shadowOf(c)
        sc.setMetadata(metadata?.mediaMetadata as MediaMetadata?)
        sc.setPlaybackState(playback?.playbackState as PlaybackState?)
        sc.executeOnMetadataChanged(c.metadata)
        sc.executeOnPlaybackStateChanged(c.playbackState)
    }

    /** Held here: the service's binder keeps its service only weakly, so an unheld one is collected. */
    private lateinit var service: MediaPlayerStubService

    fun install(ctx: Context) {
        active = this
        val app = ctx.applicationContext as Application
        val pm = shadowOf(app.packageManager)
        pm.installPackage(PackageInfo().apply {
            packageName = PKG; longVersionCode = 1
            applicationInfo = ApplicationInfo().apply { packageName = PKG; name = "Stub Player"; nonLocalizedLabel = "Stub Player" }
        })
        val browser = ComponentName(PKG, "$PKG.BrowserService")
        pm.addServiceIfNotPresent(browser)
        pm.addIntentFilterForService(browser, IntentFilter(SERVICE_ACTION))
        service = Robolectric.buildService(MediaPlayerStubService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            Intent(SERVICE_ACTION).setComponent(browser), browser, service.onBind(Intent(SERVICE_ACTION)))
        val receiver = ComponentName(PKG, "$PKG.MediaButtonReceiver")
        pm.addReceiverIfNotPresent(receiver)
        pm.addIntentFilterForReceiver(receiver, IntentFilter(Intent.ACTION_MEDIA_BUTTON))
    }

    /** Lists the session among the system's active sessions, as a started player's would be. */
    fun startSession(ctx: Context) {
        val c = MediaController(ctx, session.sessionToken.token as MediaSession.Token)
        shadowOf(c).setPackageName(PKG)
        systemController = c
        mirror()
        val msm = ctx.getSystemService(Context.MEDIA_SESSION_SERVICE) as MediaSessionManager
        shadowOf(msm).addController(c)
    }

    companion object {
        const val PKG = "stub.player"
        const val SERVICE_ACTION = "android.media.browse.MediaBrowserService"
        var active: MediaPlayerStub? = null
    }
}

/** The player's MediaBrowserService: root "root" lists the folders, each folder its songs. */
class MediaPlayerStubService : MediaBrowserServiceCompat() {
    override fun onCreate() {
        super.onCreate()
        sessionToken = MediaPlayerStub.active!!.session.sessionToken
    }

    override fun onGetRoot(clientPackageName: String, clientUid: Int, rootHints: Bundle?) = BrowserRoot("root", null)

    override fun onLoadChildren(parentId: String, result: Result<MutableList<MediaBrowserCompat.MediaItem>>) {
        val lib = MediaPlayerStub.active!!.library
        val items = if (parentId == "root") lib.map { (id, f) ->
            MediaBrowserCompat.MediaItem(MediaDescriptionCompat.Builder().setMediaId(id).setTitle(f.first)
                .setSubtitle("${f.second.size} songs").build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE)
        } else lib[parentId]?.second.orEmpty().map { s ->
            MediaBrowserCompat.MediaItem(MediaDescriptionCompat.Builder().setMediaId(s.id).setTitle(s.title)
                .setSubtitle(s.artist).build(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE)
        }
        result.sendResult(items.toMutableList())
    }
}
