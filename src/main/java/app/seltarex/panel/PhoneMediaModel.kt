package app.seltarex.panel

import android.media.session.PlaybackState
import kotlin.math.abs
import org.json.JSONObject

/** One reading of the session the panel shows; [posMs] is as of the moment it was taken. */
data class PhoneTrack(
    val pkg: String, val app: String, val title: String, val artist: String, val album: String,
    val playing: Boolean, val posMs: Long, val durMs: Long, val seekable: Boolean, val rate: Float, val art: Int,
)

/** What [PhoneMediaModel.pick] needs to know of one active session. */
class SessionFacts(val pkg: String, val playing: Boolean, val paused: Boolean, val hasTitle: Boolean)

/** The rules behind the phone media card, free of Android objects so they can be checked alone. */
object PhoneMediaModel {
    /** Texts from other apps are cut to this many characters. */
    private const val MAX_TEXT = 300
    /** A position further than this from where time alone would have moved it counts as a seek. */
    private const val JUMP_MS = 2_000L
    private val ACTIONS = setOf("playpause", "next", "prev", "seek")

    fun cut(text: String?): String = text?.trim()?.take(MAX_TEXT) ?: ""

    /** Buffering, skipping and winding count as playing, so the card does not flicker between tracks. */
    fun isPlaying(state: Int): Boolean = when (state) {
        PlaybackState.STATE_PLAYING, PlaybackState.STATE_BUFFERING, PlaybackState.STATE_CONNECTING,
        PlaybackState.STATE_FAST_FORWARDING, PlaybackState.STATE_REWINDING,
        PlaybackState.STATE_SKIPPING_TO_NEXT, PlaybackState.STATE_SKIPPING_TO_PREVIOUS,
        PlaybackState.STATE_SKIPPING_TO_QUEUE_ITEM -> true
        else -> false
    }

    fun isPaused(state: Int): Boolean = state == PlaybackState.STATE_PAUSED

    /** The index of the session to show, never this app's own: a playing one, else a paused one with a title, else -1. */
    fun pick(ownPackage: String, sessions: List<SessionFacts>): Int {
        val others = sessions.indices.filter { sessions[it].pkg != ownPackage }
        return others.firstOrNull { sessions[it].playing }
            ?: others.firstOrNull { sessions[it].paused && sessions[it].hasTitle } ?: -1
    }

    /**
     * True when [next] differs from [prev] (taken at [prevAt]) in anything but position, or when its
     * position is more than JUMP_MS away from [prev]'s advanced to [now].
     */
    fun worthSending(prev: PhoneTrack?, prevAt: Long, next: PhoneTrack?, now: Long): Boolean {
        if (prev == null || next == null) return (prev == null) != (next == null)
        if (prev.copy(posMs = 0) != next.copy(posMs = 0)) return true
        return abs(next.posMs - position(prev.posMs, prevAt, now, prev.rate, prev.playing, prev.durMs)) > JUMP_MS
    }

    /** [track] as read at [at], with its position moved on to [now]. */
    fun advance(track: PhoneTrack?, at: Long, now: Long): PhoneTrack? =
        if (track == null || !track.playing) track
        else track.copy(posMs = position(track.posMs, at, now, track.rate, true, track.durMs))

    /** The track for the page, or "null". The page looks up the cover under "art". */
    fun json(track: PhoneTrack?): String = if (track == null) "null" else JSONObject()
        .put("package", track.pkg).put("app", track.app).put("title", track.title)
        .put("artist", track.artist).put("album", track.album).put("playing", track.playing)
        .put("position", track.posMs).put("duration", track.durMs).put("seekable", track.seekable)
        .put("rate", track.rate).put("art", track.art).toString()

    /** A metadata duration; unknown (zero or negative) is 0. */
    fun duration(ms: Long): Long = ms.coerceAtLeast(0L)

    /**
     * The position at [now]: [posMs] (negative for unknown, read as 0) moved on by the time since
     * [updatedAt] at [speed] while playing, then held within [durMs] when that is known.
     */
    fun position(posMs: Long, updatedAt: Long, now: Long, speed: Float, playing: Boolean, durMs: Long): Long {
        var p = posMs.coerceAtLeast(0L)
        if (playing && updatedAt > 0L) p += ((now - updatedAt).coerceAtLeast(0L) * rate(speed)).toLong()
        return if (durMs > 0L) p.coerceAtMost(durMs) else p
    }

    /** A playback speed; a missing or broken one (negative, NaN, infinite) counts as 1. */
    fun rate(speed: Float): Float = if (speed.isFinite() && speed >= 0f) speed else 1f

    /** The music stream for the page: its volume in percent of [max], and whether it is muted. */
    fun audioJson(volume: Int, max: Int, muted: Boolean): String = JSONObject()
        .put("volume", if (max > 0) (volume.coerceIn(0, max) * 100 + max / 2) / max else 0)
        .put("muted", muted).toString()

    /** The stream step for [percent] (held within 0..100), rounded, from 0 to [max]. */
    fun volumeStep(percent: Int, max: Int): Int = (percent.coerceIn(0, 100) * max.coerceAtLeast(0) + 50) / 100

    fun validAction(action: String): Boolean = action in ACTIONS

    /** A seek target held within the track: from 0 to [durMs] when that is known. */
    fun seekTarget(ms: Long, durMs: Long): Long =
        if (durMs > 0L) ms.coerceIn(0L, durMs) else ms.coerceAtLeast(0L)
}
