/*
 * Sets up another app's player whose session binder is replaced by a proxy that records each
 * command, and registers it with the session manager. It then starts a panel and the notification
 * listener. Through the bridge, it checks that the track, its cover, the transport controls,
 * pushes on state changes, volume and mute all work, and that all of them are refused once phone
 * media is turned off. MuteToggleAudio makes ADJUST_TOGGLE_MUTE flip the stream's mute state, so
 * phoneMute can be checked.
 */
package app.seltarex.panel

import android.graphics.Bitmap
import android.media.AudioManager
import android.media.AudioManager.STREAM_MUSIC
import android.media.MediaMetadata
import android.media.session.ISessionController
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import java.lang.reflect.Proxy
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioManager

/** Robolectric's audio manager ignores ADJUST_TOGGLE_MUTE; this one toggles as the system does. */
@Implements(AudioManager::class)
class MuteToggleAudio : ShadowAudioManager() {
    /**
     * A toggle flips the stream's current mute state; every other direction goes to Robolectric's
     * handling.
     */
    @Implementation override fun adjustStreamVolume(stream: Int, direction: Int, flags: Int) =
        if (direction == AudioManager.ADJUST_TOGGLE_MUTE) setIsStreamMute(stream, !isStreamMute(stream))
        else super.adjustStreamVolume(stream, direction, flags)
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MuteToggleAudio::class, PanelWebView::class])
class PhoneMediaTest {
    @After fun stopPanels() = PanelWebView.stopAll()

    /**
     * Every state is built at position 5,000 ms and speed 1.
     */
    private fun state(s: Int) = PlaybackState.Builder().setState(s, 5_000, 1f).build()

    @Test fun anotherAppsPlayerIsShownAndControlledFromThePage() {
        val app = RuntimeEnvironment.getApplication()
        val loop = shadowOf(Looper.getMainLooper())
        // Another app's player, whose session records what the transport controls send it.
        val sent = mutableListOf<String>()
        val player = MediaController(app, MediaSession(app, "player").sessionToken)
        // Each proxied call whose name does not end in "Callback" is recorded as the method name
        // plus its second argument, if there is one. The call returns null.
        MediaController::class.java.getDeclaredField("mSessionBinder").apply { isAccessible = true }.set(player,
            Proxy.newProxyInstance(app.classLoader, arrayOf(ISessionController::class.java))
            { _, m, a -> if (!m.name.endsWith("Callback")) sent += m.name + (a?.getOrNull(1) ?: ""); null })
        shadowOf(player).apply {
            setPackageName("com.example.player")
            setMetadata(MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, "Song")
                .putLong(MediaMetadata.METADATA_KEY_DURATION, 60_000)
                .putBitmap(MediaMetadata.METADATA_KEY_ART, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)).build())
            setPlaybackState(state(PlaybackState.STATE_PLAYING))
        }
        // Registering the controller lets the listener find it among the active sessions.
        shadowOf(app.getSystemService(MediaSessionManager::class.java)).addController(player)

        val panel = PanelWebView.start()
        val (web, bridge, key) = Triple(panel.web, panel.bridge, panel.key)
        BridgePrefs.setPhoneMediaEnabled(app, true)
        // The listener is created as a service, and onListenerConnected starts it reading the
        // sessions.
        val listener = Robolectric.buildService(PhoneNotificationListener::class.java).create().get()
        listener.onListenerConnected()

        // The cover is encoded off the main thread; then the track carries its id.
        val track = generateSequence { Thread.sleep(20); loop.idle(); JSONObject(bridge.phoneMedia(key)) }
            .take(100).first { it.getInt("art") != 0 }
        assertTrue(track.getBoolean("playing") && track.getString("title") == "Song")
        assertTrue(bridge.phoneMediaArt(key, track.getInt("art")).startsWith("data:image/jpeg;base64,"))
        for ((action, ms) in listOf("playpause" to 0.0, "next" to 0.0, "prev" to 0.0, "seek" to 9e9))
            assertTrue(bridge.phoneMediaControl(key, action, ms))
        // Playpause while playing sends pause, and prev sends previous. A seek to 9e9 ms is held
        // to the 60,000 ms duration.
        assertEquals(listOf("pause", "next", "previous", "seekTo60000"), sent)

        shadowOf(player).executeOnPlaybackStateChanged(state(PlaybackState.STATE_PAUSED))
        loop.idle()
        val pushed = shadowOf(web).lastEvaluatedJavascript
        // The track JSON is sent inside a quoted script argument, so its quotes arrive escaped.
        assertTrue(pushed, pushed.startsWith("window.onPhoneMedia") && "\\\"playing\\\":false" in pushed)
        // The player is now paused, so the same playpause sends play.
        assertTrue(bridge.phoneMediaControl(key, "playpause", 0.0) && sent.last() == "play")

        val audio = app.getSystemService(AudioManager::class.java)
        // A volume of 100 takes the stream to its maximum.
        assertTrue(bridge.phoneVolume(key, 100) && bridge.phoneMute(key) && audio.isStreamMute(STREAM_MUSIC))
        assertEquals(audio.getStreamMaxVolume(STREAM_MUSIC), audio.getStreamVolume(STREAM_MUSIC))

        BridgePrefs.setPhoneMediaEnabled(app, false)
        // Turned off, the track reads as "null" and the cover as an empty string, even for an id
        // that was valid before.
        assertEquals("null" to "", bridge.phoneMedia(key) to bridge.phoneMediaArt(key, track.getInt("art")))
        assertFalse(bridge.phoneVolume(key, 0) || bridge.phoneMute(key) || bridge.phoneMediaControl(key, "next", 0.0))
        listener.onListenerDisconnected()
    }
}
