/*
 * Checks the pure functions of PhoneMediaModel. They cover which session to show, how a position
 * moves on with time, when a track update is worth sending, and how volume and seek values are
 * held in range.
 */
package app.seltarex.panel

import app.seltarex.panel.PhoneMediaModel.pick
import app.seltarex.panel.PhoneMediaModel.position
import app.seltarex.panel.PhoneMediaModel.seekTarget
import app.seltarex.panel.PhoneMediaModel.volumeStep
import app.seltarex.panel.PhoneMediaModel.worthSending
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PhoneMediaModelTest {
    private fun s(pkg: String, playing: Boolean = false, paused: Boolean = true, title: Boolean = true) =
        SessionFacts(pkg, playing, paused, title)

    @Test fun pickShowsAnotherAppPlayingFirstThenPausedWithTitle() {
        val own = "own"
        // The own package's playing session is skipped, and playing "b" at index 2 wins over
        // paused "a".
        assertEquals(2, pick(own, listOf(s(own, playing = true), s("a"), s("b", playing = true))))
        // A paused session without a title is skipped, so "b" at index 1 is chosen.
        assertEquals(1, pick(own, listOf(s("a", title = false), s("b"))))
        assertEquals(-1, pick(own, listOf(s(own, playing = true), s("a", paused = false))))
    }

    @Test fun positionMovesWithTimeAndOnlyChangesOrJumpsAreSent() {
        // 2,000 ms pass between 1,000 and 3,000; at speed 1.5 that adds 3,000 ms to 10,000.
        // Paused, the position stays put.
        assertEquals(13_000L, position(10_000, 1_000, 3_000, 1.5f, true, 60_000))
        assertEquals(10_000L, position(10_000, 1_000, 3_000, 1.5f, false, 60_000))
        // 59,000 plus 8,000 is capped at the 60,000 ms duration.
        assertEquals(60_000L, position(59_000, 1_000, 9_000, 1f, true, 60_000))
        val t = PhoneTrack("p", "P", "Song", "", "", true, 10_000, 60_000, true, 1f, 0)
        // 5 s on, time alone explains 15.5 s; 40 s is a seek.
        assertFalse(worthSending(t, 1_000, t.copy(posMs = 15_500), 6_000))
        assertTrue(worthSending(t, 1_000, t.copy(posMs = 40_000), 6_000))
        assertTrue(worthSending(t, 1_000, t.copy(posMs = 15_000, playing = false), 6_000))
        assertTrue(worthSending(t, 1_000, t.copy(posMs = 15_000, art = 1_000_001), 6_000))
        // A track that disappears is sent, and nothing to nothing is not.
        assertTrue(worthSending(t, 1_000, null, 6_000) && !worthSending(null, 0, null, 6_000))
    }

    @Test fun volumeAndSeekAreHeldInRange() {
        // 50 percent of 15 steps is 7.5, which becomes 8; 150 percent is held at 15 and -5 percent
        // at 0.
        assertEquals(listOf(8, 15, 0), listOf(50, 150, -5).map { volumeStep(it, 15) })
        assertEquals(listOf(60_000L, 0L), listOf(90_000L, -1L).map { seekTarget(it, 60_000) })
        // With a duration of 0 there is no upper bound, so 90,000 is kept.
        assertEquals(90_000L, seekTarget(90_000, 0))
    }
}
