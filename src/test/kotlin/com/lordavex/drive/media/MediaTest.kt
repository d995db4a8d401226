/*
 * Drives the media code against MediaPlayerStub, which is installed into the Robolectric app.
 * MediaSessionBridge reads now-playing data from a live session and sends transport commands to
 * it. MediaBrowserHub finds audio apps and can wake one with a search. The browse and search
 * actions are given the same state holders the media tile keeps, and they change those holders.
 * AmniNotifListener's posted notifications are checked to reach MessageFeed, which is reached
 * statically and is shared across tests. Work posted to the main looper runs only when idle()
 * drains it, so each command is followed by idle() before its effect is asserted.
 */
package com.lordavex.drive.media

import android.app.Application
import android.app.Notification
import android.content.ComponentName
import android.os.Bundle
import android.os.Looper
import android.os.Process
import android.os.UserHandle
import android.provider.Settings
import android.service.notification.StatusBarNotification
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.lordavex.drive.gate.AppCategory
import com.lordavex.drive.launcher.AppEntry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.MediaPlayerStub
import kotlin.jvm.internal.Ref

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MediaTest {
    private val ctx: Application = ApplicationProvider.getApplicationContext()
    private lateinit var player: MediaPlayerStub

    /**
     * Runs everything queued on the paused main looper, which includes media controller callbacks
     * and browser connection results.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Before fun setUp() {
        // Notification-listener access, as granted in the system settings.
        Settings.Secure.putString(ctx.contentResolver, "enabled_notification_listeners",
            ComponentName(ctx, AmniNotifListener::class.java).flattenToString())
        // Each test gets a freshly installed player, so its command log and current track start
        // empty.
        player = MediaPlayerStub(ctx).apply { install(ctx) }
    }

    @Test fun activePlayersTrackShowsAsNowPlayingAndPlayPauseReachesIt() {
        player.startSession(ctx)
        player.userPlays("night/1")
        // The session is created and set playing before the bridge starts, so the bridge finds it
        // right away.
        MediaSessionBridge.ensureStarted(ctx)
        val np = MediaSessionBridge.nowPlaying.value!!
        assertEquals(listOf("City After Dark", "Nova Lane", MediaPlayerStub.PKG), listOf(np.title, np.artist, np.pkg))
        assertTrue(np.playing)

        // True means a live session for the package was found. The pause itself reaches the player
        // only after the looper is drained.
        assertTrue(MediaSessionBridge.playPausePackage("STUB.PLAYER"))
        idle()
        assertEquals("pause", player.commands.last())
        assertFalse(MediaSessionBridge.nowPlaying.value!!.playing)
        // Next moves the player from the first night track to the second, and nowPlaying follows
        // the session's new metadata.
        assertTrue(MediaSessionBridge.next())
        idle()
        assertEquals("Slow Tunnel", MediaSessionBridge.nowPlaying.value!!.title)
        // No live session for another package: the caller falls back.
        assertFalse(MediaSessionBridge.playPausePackage("com.other.player"))
    }

    @Test fun wakeAndPlayStartsThePlayerWithASearch() {
        // No session has been started in this test, so wakeAndPlay alone must bring the player up
        // and hand it the query, which it answers by playing a matching track.
        MediaBrowserHub.wakeAndPlay(ctx, MediaPlayerStub.PKG, "desert")
        idle()
        assertEquals("search desert", player.commands.last())
        assertEquals("Desert Lights", player.current?.title)
        assertEquals(PlaybackStateCompat.STATE_PLAYING, player.state)
    }

    @Test fun playerIsFoundAsAudioApp() {
        assertTrue(MediaPlayerStub.PKG in MediaBrowserHub.discoverInstalledAudioPackages(ctx))
        assertTrue(MediaBrowserHub.isAudioApp(ctx, MediaPlayerStub.PKG))
        // Besides the discovered package, bare package names are also judged: the musicbox name
        // counts as audio and the calculator name does not.
        assertTrue(MediaBrowserHub.isAudioApp(ctx, "org.some.musicbox"))
        assertFalse(MediaBrowserHub.isAudioApp(ctx, "org.some.calculator"))
    }

    @Test fun browsingListsFoldersThenSongsAndASearchPlaysASong() {
        val app = AppEntry(MediaPlayerStub.PKG, "${MediaPlayerStub.PKG}.Main", "Stub Player", AppCategory.MEDIA)
        // The refs let the callbacks reach the browser and controller that only exist after these
        // callbacks have been built.
        val bRef = Ref.ObjectRef<MediaBrowserCompat?>()
        val cRef = Ref.ObjectRef<MediaControllerCompat?>()
        val browser = mutableStateOf<MediaBrowserCompat?>(null)
        val ctrl = mutableStateOf<MediaControllerCompat?>(null)
        val title = mutableStateOf(""); val artist = mutableStateOf("")
        val art = mutableStateOf<android.graphics.Bitmap?>(null); val dur = mutableStateOf(0L)
        val pState = mutableStateOf<PlaybackStateCompat?>(null); val playing = mutableStateOf(false)
        val path = mutableStateListOf<Pair<String, String>>(); val items = mutableStateListOf<BrowseNode>()
        // The controller callback writes title, artist, art, duration, playback state and the
        // playing flag into the holders above.
        val mcCb = MediaControllerCallback(cRef, title, artist, art, dur, pState, playing)
        // As the media tile connects to the app's browser.
        val b = MediaBrowserCompat(ctx, MediaBrowserHub.findBrowserComponent(ctx, app.packageName)!!,
            MediaConnectionCallback(bRef, mutableStateOf(false), mutableStateOf(""), ctx, mcCb, cRef, ctrl,
                title, artist, art, dur, pState, playing, path, app, browser, items), Bundle())
        // The ref is filled before connect(), because the connection callback reads the browser
        // through it once the connection succeeds.
        bRef.element = b; browser.value = b
        b.connect()
        idle()
        // The root of the player's tree holds two folders and no playable items.
        assertEquals(listOf("Road Trip", "Night Drive"), items.map { it.title })
        assertTrue(items.all { it.browsable && !it.playable })

        // The flag true opens items[1] as a folder. Its title is pushed onto path, and items is
        // refilled with that folder's children.
        FolderOrPlayAction(true, items[1], ctx, app, path, browser, items, ctrl)()
        idle()
        assertEquals(listOf("City After Dark", "Slow Tunnel"), items.map { it.title })
        // The first path entry is the app's label, so the path reads app, then folder.
        assertEquals(listOf("Stub Player", "Night Drive"), path.map { it.second })

        // The flag false plays the item by its media id: the second night track gives "mediaId
        // night/2".
        FolderOrPlayAction(false, items[1], ctx, app, path, browser, items, ctrl)()
        idle()
        assertEquals("mediaId night/2", player.commands.last())
        assertTrue(playing.value)

        // Popping the path reloads the parent's children, here the two root folders.
        PathStackPop(path, browser, items)()
        idle()
        assertEquals(listOf("Road Trip", "Night Drive"), items.map { it.title })

        val query = mutableStateOf(""); val showKb = mutableStateOf(true)
        "milestones".forEach { SearchQueryAppend(query)(it.toString()) }
        RunSearchAction(query, app, ctx, ctrl, showKb)()
        idle()
        assertEquals("search milestones", player.commands.last())
        assertEquals("Open Highway", player.current?.title)
        // Running a search hides the keyboard by clearing showKb.
        assertFalse(showKb.value)
    }

    /**
     * The post time `at` is the last argument. The tests reuse it on purpose to mark a repeat of
     * the same notification.
     */
    private fun sbn(pkg: String, key: Int, n: Notification, at: Long) =
        StatusBarNotification(pkg, pkg, key, null, Process.myUid(), 0, n, UserHandle.getUserHandleForUid(Process.myUid()), null, at)

    /**
     * Every message is in group "g". The summary flag makes it that group's summary.
     */
    private fun msg(title: String?, text: String, category: String? = null, summary: Boolean = false) =
        Notification.Builder(ctx, "c").setContentTitle(title).setContentText(text).setCategory(category)
            .setGroup("g").setGroupSummary(summary).setSmallIcon(android.R.drawable.sym_def_app_icon).build()

    @Test fun postedMessageNotificationReachesMessageFeedOnce() {
        val listener = Robolectric.buildService(AmniNotifListener::class.java).create().get()
        // MessageFeed is shared, so it is cleared first so that an earlier test's message cannot
        // satisfy the assertions.
        MessageFeed.dismiss()
        listener.onNotificationPosted(sbn("org.whatsapp.lite", 1, msg("Ana", "On my way"), 1000))
        assertEquals(listOf("Ana", "On my way"), MessageFeed.latest.value!!.let { listOf(it.sender, it.text) })
        MessageFeed.dismiss()
        // The same notification again is a repeat; an update with a new post time is not.
        listener.onNotificationPosted(sbn("org.whatsapp.lite", 1, msg("Ana", "On my way"), 1000))
        // The same key with the same post time is dropped, so nothing reappears after the dismiss.
        assertNull(MessageFeed.latest.value)
        listener.onNotificationPosted(sbn("org.whatsapp.lite", 1, msg("Ana", "Here"), 2000))
        assertEquals("Here", MessageFeed.latest.value!!.text)
    }

    @Test fun onlyMessagesWithASenderAreTaken() {
        val listener = Robolectric.buildService(AmniNotifListener::class.java).create().get()
        MessageFeed.dismiss()
        listener.onNotificationPosted(sbn("org.maps", 2, msg("Traffic", "Slow ahead"), 3000))
        listener.onNotificationPosted(sbn("org.telegram", 3, msg("Group", "2 new", summary = true), 3001))
        listener.onNotificationPosted(sbn("org.telegram", 4, msg(null, "no sender"), 3002))
        // Three notifications are rejected here: a titled one from a maps package with no message
        // category, a group summary, and one with no title.
        assertNull(MessageFeed.latest.value)
        // Any app's notification of the message category counts.
        listener.onNotificationPosted(sbn("org.mail", 5, msg("Bo", "Lunch?", Notification.CATEGORY_MESSAGE), 3003))
        assertEquals("Bo", MessageFeed.latest.value!!.sender)
    }
}
