/*
 * Watches the phone's active media sessions, picks one, and publishes it as JSON to onChange.
 * Access goes through MediaSessionManager using the notification listener component. sync starts
 * or stops the watch, and adopt registers a callback on every session; each callback calls
 * refresh, which builds a PhoneTrack snapshot and publishes it when PhoneMediaModel.worthSending
 * agrees. Cover art is encoded to a JPEG data URI on a single background executor and fetched
 * separately through art(id). Session and cover state is changed on the main looper, either
 * through onMain or through listeners and callbacks that are given the main handler; current, art
 * and control read the volatile fields.
 */
package app.seltarex.panel

import android.content.ComponentName
import android.content.Context
import android.graphics.Bitmap
import android.media.AudioManager
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

internal object PhoneMediaMonitor {

    private val main = Handler(Looper.getMainLooper())

    /**
     * Setting a non-null consumer schedules a refresh, so a new listener receives the current
     * state at once. refresh does nothing while this is null.
     */
    @Volatile var onChange: ((String) -> Unit)? = null
        set(v) { field = v; if (v != null) onMain { refresh() } }

    private var context: Context? = null
    private var manager: MediaSessionManager? = null
    private var sessionsListener: MediaSessionManager.OnActiveSessionsChangedListener? = null
    /**
     * Caches the last state and metadata seen for one controller, and keeps the callback so
     * release can unregister it.
     */
    private class Held(val controller: MediaController) {
        var state: PlaybackState? = null
        var metadata: MediaMetadata? = null
        lateinit var callback: MediaController.Callback
    }
    private var held: List<Held> = emptyList()
    @Volatile private var chosen: MediaController? = null

    /**
     * Holds the last published track and the elapsedRealtime at which it was built. current()
     * projects the position forward from that moment.
     */
    @Volatile private var reading: Reading = Reading(null, 0L)

    private val labels = HashMap<String, String>()

    private var artSeq = 0
    @Volatile private var artId = 0
    @Volatile private var artData: String? = null
    /**
     * Identifies the track the current cover belongs to. coverGen goes up on every new cover
     * request and on stop, so that encodes still in flight can tell they are stale.
     */
    private var artKey = ""
    private var artHadBitmap = false
    private var coverGen = 0

    private val encoder: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * Does not query the controller. It advances the stored snapshot to now, so a paused or
     * unchanged track costs no session call.
     */
    fun current(): String {
        val r = reading
        return PhoneMediaModel.json(PhoneMediaModel.advance(r.track, r.at, SystemClock.elapsedRealtime()))
    }

    /**
     * Returns data only for the id currently published. Id 0, or an id from an earlier cover,
     * yields an empty string.
     */
    fun art(id: Int): String = if (id != 0 && id == artId) artData ?: "" else ""

    private fun onMain(block: () -> Unit) {
        // Runs inline when already on the main looper; otherwise it posts, so the block runs later
        // and not before this returns.
        if (Looper.myLooper() === main.looper) block() else main.post(block)
    }

    fun sync(app: Context) {
        // Session access is enabled only when the preference is on and the notification listener
        // is connected. The listener's component name is what the session APIs take as proof of
        // access.
        val enable = BridgePrefs.phoneMediaEnabled(app) &&
            PhoneNotificationListener.connected
        val cn = ComponentName(app, PhoneNotificationListener::class.java)
        onMain { if (enable) start(app.applicationContext, cn) else stop() }
    }

    private fun start(appCtx: Context, cn: ComponentName) {
        // A running watch is left alone. Any partial state from an earlier attempt is cleared by
        // stop first.
        if (context != null && sessionsListener != null) return
        stop()
        // A missing notification grant shows up as SecurityException. Both catch branches call
        // stop to undo a half-made registration.
        try {
            val ms = appCtx.getSystemService(Context.MEDIA_SESSION_SERVICE) as? MediaSessionManager ?: return
            val l = MediaSessionManager.OnActiveSessionsChangedListener { adopt(it ?: emptyList()) }
            ms.addOnActiveSessionsChangedListener(l, cn, main)
            context = appCtx
            manager = ms
            sessionsListener = l
            adopt(ms.getActiveSessions(cn))
        } catch (_: SecurityException) { stop() } catch (_: Exception) { stop() }
    }

    /**
     * Clears all state and invalidates pending cover encodes. It publishes "null" only when a
     * track had been published, so repeated stops send nothing.
     */
    fun stop() = onMain {
        try {
            sessionsListener?.let { manager?.removeOnActiveSessionsChangedListener(it) }
        } catch (_: Exception) {}
        sessionsListener = null
        manager = null
        context = null
        release()
        chosen = null
        val had = reading.track != null
        reading = Reading(null, 0L)
        coverGen++
        artKey = ""
        artHadBitmap = false
        artData = null
        artId = 0
        if (had) publish("null")
    }

    private fun release() {
        for (s in held) {
            try { s.controller.unregisterCallback(s.callback) } catch (_: Exception) {}
        }
        held = emptyList()
    }

    /**
     * Replaces the whole held set on each change. The initial state and metadata are read eagerly
     * because callbacks fire only on later changes.
     */
    private fun adopt(controllers: List<MediaController>) {
        release()
        held = controllers.map { c ->
            val s = Held(c)
            try {
                s.state = c.playbackState
                s.metadata = c.metadata
            } catch (_: Exception) {}
            val cb = object : MediaController.Callback() {
                override fun onPlaybackStateChanged(state: PlaybackState?) {
                    s.state = state
                    refresh()
                }
                override fun onMetadataChanged(metadata: MediaMetadata?) {
                    s.metadata = metadata
                    refresh()
                }
                override fun onSessionDestroyed() {
                    s.state = null
                    s.metadata = null
                    refresh()
                }
            }
            s.callback = cb
            // If registration fails, the session keeps only the snapshot read above.
            try { c.registerCallback(cb, main) } catch (_: Exception) {}
            s
        }
        refresh()
    }

    /**
     * The title falls back to the display title. refresh uses whether the result is empty as one
     * of the facts passed to pick.
     */
    private fun titleOf(md: MediaMetadata?) = PhoneMediaModel.cut(
        md?.getString(MediaMetadata.METADATA_KEY_TITLE)
            ?: md?.getString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE))

    /**
     * Returns early when no watch is running or nobody listens. pick gets one fact row per held
     * session plus this app's own package name; a negative index means no session is chosen. A
     * failure in build is treated as no track.
     */
    private fun refresh() {
        val ctx = context
        if (ctx == null || onChange == null) return
        val sessions = held
        val facts = sessions.map {
            SessionFacts(
                it.controller.packageName,
                PhoneMediaModel.isPlaying(it.state?.state ?: 0),
                PhoneMediaModel.isPaused(it.state?.state ?: 0),
                titleOf(it.metadata).isNotEmpty())
        }
        val idx = PhoneMediaModel.pick(ctx.packageName, facts)
        val sel = if (idx < 0) null else sessions[idx]
        chosen = sel?.controller
        val track = try { sel?.let { build(ctx, it) } } catch (_: Exception) { null }
        val now = SystemClock.elapsedRealtime()
        val prev = reading
        // When the change is not worth sending, reading keeps its older timestamp, so current()
        // keeps advancing from that snapshot.
        if (!PhoneMediaModel.worthSending(prev.track, prev.at, track, now)) return
        reading = Reading(track, now)
        publish(PhoneMediaModel.json(track))
    }

    private fun publish(json: String) { onChange?.invoke(json) }

    private fun build(ctx: Context, s: Held): PhoneTrack {
        val md = s.metadata
        val st = s.state
        val title = titleOf(md)
        val artist = PhoneMediaModel.cut(md?.getString(MediaMetadata.METADATA_KEY_ARTIST)
            ?: md?.getString(MediaMetadata.METADATA_KEY_ALBUM_ARTIST)
            ?: md?.getString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE))
        val album = PhoneMediaModel.cut(md?.getString(MediaMetadata.METADATA_KEY_ALBUM))
        val stateCode = st?.state ?: PlaybackState.STATE_NONE
        val playing = PhoneMediaModel.isPlaying(stateCode)
        val dur = PhoneMediaModel.duration(md?.getLong(MediaMetadata.METADATA_KEY_DURATION) ?: 0L)
        // A negative position means the session reports none. hasPos also guarantees st is
        // non-null in the seekable check below.
        val hasPos = st != null && st.position >= 0L
        val pos = PhoneMediaModel.position(
            st?.position ?: -1L,
            st?.lastPositionUpdateTime ?: 0L,
            SystemClock.elapsedRealtime(),
            st?.playbackSpeed ?: 1f,
            playing,
            dur)
        val seekable = dur > 0L && hasPos && (st!!.actions and PlaybackState.ACTION_SEEK_TO) != 0L
        val pkg = s.controller.packageName
        val rate = PhoneMediaModel.rate(st?.playbackSpeed ?: 1f)
        return PhoneTrack(pkg, label(ctx, pkg), title, artist, album, playing, pos, dur, seekable,
            rate, coverFor(pkg, title, artist, album, md))
    }

    /**
     * Keyed on package, title, artist and album. The key is re-used when a bitmap was already seen
     * for it, or when none is available yet. Example: a first call with no bitmap sets
     * artHadBitmap false; a later call with the same key that does carry a bitmap starts an
     * encode. That call returns 0, and the refresh posted after encoding finds the key and
     * artHadBitmap true, so it returns the new artId.
     */
    private fun coverFor(pkg: String, title: String, artist: String?, album: String?, md: MediaMetadata?): Int {
        val k = "$pkg|$title|$artist|$album"
        val bmp = try {
            md?.getBitmap(MediaMetadata.METADATA_KEY_ART)
                ?: md?.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART)
                ?: md?.getBitmap(MediaMetadata.METADATA_KEY_DISPLAY_ICON)
        } catch (_: Exception) { null }
        if (k == artKey && (artHadBitmap || bmp == null)) return artId
        val gen = ++coverGen
        artKey = k
        artHadBitmap = bmp != null
        artData = null
        artId = 0
        if (bmp == null) return 0
        // Encode off the main thread; drop the result if the track changed meanwhile.
        encoder.execute {
            val data = encode(bmp)
            main.post {
                // coverGen or artKey will have moved on if stop ran or another track began while
                // encoding, and the result is then discarded.
                if (gen != coverGen || k != artKey) return@post
                artData = data
                // Ids count up from 1_000_001 with artSeq, so each encoded cover gets a fresh id
                // and clients can tell covers apart.
                artId = if (data == null) 0 else 1_000_001 + artSeq++
                if (artId != 0) refresh()
            }
        }
        return 0
    }

    /**
     * Scales the longer side down to 256 pixels, keeping the aspect ratio. For example, 1000x500
     * gives max 1000, w 256 and h 128. Only the copies made here are recycled; src itself is never
     * put in owned.
     */
    private fun encode(src: Bitmap): String? {
        if (src.isRecycled || src.width <= 0 || src.height <= 0) return null
        val owned = ArrayList<Bitmap>(2)
        return try {
            var o = src
            // Hardware bitmaps can't be scaled or compressed directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && src.config == Bitmap.Config.HARDWARE) {
                o = src.copy(Bitmap.Config.ARGB_8888, false) ?: return null
                owned.add(o)
            }
            val max = maxOf(o.width, o.height)
            if (max > 256) {
                val w = maxOf(1, o.width * 256 / max)
                val h = maxOf(1, o.height * 256 / max)
                val scaled = Bitmap.createScaledBitmap(o, w, h, true)
                // createScaledBitmap may hand back its input, so only a distinct new bitmap is
                // added for recycling.
                if (scaled !== o && scaled !== src) owned.add(scaled)
                o = scaled
            }
            val out = ByteArrayOutputStream()
            if (o.compress(Bitmap.CompressFormat.JPEG, 80, out) && out.size() > 0) {
                "data:image/jpeg;base64,${Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)}"
            } else null
        } catch (_: Exception) {
            null
        } finally {
            for (b in owned) b.recycle()
        }
    }

    /**
     * Caches one label per package. When lookup fails, the package name is used and is cached as
     * well.
     */
    private fun label(ctx: Context, pkg: String): String = labels.getOrPut(pkg) {
        try {
            val pm = ctx.packageManager
            pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString()
        } catch (_: Exception) { pkg }
    }

    private fun audio(ctx: Context) = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    fun audioJson(app: Context): String = try {
        val am = audio(app)
        val v = am.getStreamVolume(AudioManager.STREAM_MUSIC)
        val max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        // Before API 23 there is no mute query, so a volume of 0 counts as muted.
        val muted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) am.isStreamMute(AudioManager.STREAM_MUSIC) else v == 0
        PhoneMediaModel.audioJson(v, max, muted)
    } catch (_: Exception) { "null" }

    /**
     * Maps the percentage to a stream step through volumeStep, and passes flag 0 so no system
     * volume UI is shown.
     */
    fun setVolume(app: Context, percent: Int): Boolean = try {
        val am = audio(app)
        val max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        am.setStreamVolume(AudioManager.STREAM_MUSIC,
            PhoneMediaModel.volumeStep(percent, max), 0)
        true
    } catch (_: Exception) { false }

    /**
     * ADJUST_TOGGLE_MUTE needs API 23, so older devices get false.
     */
    fun toggleMute(app: Context): Boolean = try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            audio(app).adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_TOGGLE_MUTE, 0)
            true
        } else false
    } catch (_: Exception) { false }

    /**
     * Acts on the controller chosen by the last refresh. playpause reads that controller's live
     * state, while seek uses the duration of the last published track, or 0 when there is none.
     */
    fun control(action: String, ms: Long): Boolean {
        if (!PhoneMediaModel.validAction(action)) return false
        val c = chosen ?: return false
        return try {
            val t = c.transportControls
            when (action) {
                "playpause" -> {
                    if (PhoneMediaModel.isPlaying(c.playbackState?.state ?: 0)) t.pause() else t.play()
                }
                "next" -> t.skipToNext()
                "prev" -> t.skipToPrevious()
                "seek" -> t.seekTo(PhoneMediaModel.seekTarget(ms, reading.track?.durMs ?: 0L))
            }
            true
        } catch (_: Exception) { false }
    }

    private class Reading(val track: PhoneTrack?, val at: Long)
}
