package app.seltarex.panel

import android.app.Application
import android.content.ClipboardManager
import android.content.Intent
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ClipboardServiceTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    /** Runs the service that sync() asked the system for, in the foreground. */
    private fun started() =
        Robolectric.buildService(ClipboardService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
            .also { assertNotNull(shadowOf(it.get()).lastForegroundNotification) }

    @Test fun computerClipboardLandsOnThePhone() { StandIn().use { agent ->
        agent.installUsbKey(app)
        BridgePrefs.setClipboardEnabled(app, true)
        ClipboardService.sync(app)
        val service = started()
        idleUntil("the stream") { BridgePrefs.clipboardState == ClipboardState.RUNNING }
        agent.type("copied on the computer")
        val clipboard = app.getSystemService(ClipboardManager::class.java)
        idleUntil("the clip") { clipboard.primaryClip?.getItemAt(0)?.text == "copied on the computer" }

        BridgePrefs.setClipboardEnabled(app, false)
        ClipboardService.sync(app)
        assertEquals(ClipboardService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        service.destroy()
        assertEquals(ClipboardState.STOPPED, BridgePrefs.clipboardState)

        BridgePrefs.setClipboardEnabled(app, true)
        BridgeEntryPoints.update(app)
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        started().destroy()
    } }

    @Test fun clipboardOffOnTheComputerReadsMacOff() { StandIn("--clipboard", "off").use { agent ->
        agent.installUsbKey(app)
        BridgePrefs.setClipboardEnabled(app, true)
        ClipboardService.sync(app)
        val service = started()
        idleUntil("the refusal") { BridgePrefs.clipboardState == ClipboardState.MAC_OFF }
        service.destroy()
    } }

    @Test fun stateRules() {
        assertEquals(ClipboardState.PAIR_AGAIN, BridgeClip.stateAfterFailure(401))
        assertEquals(ClipboardState.MAC_OFF, BridgeClip.stateAfterFailure(403))
        assertEquals(ClipboardState.UNSUPPORTED, BridgeClip.stateAfterFailure(501))
        assertEquals(ClipboardState.WAITING, BridgeClip.stateAfterFailure(null))
        assertEquals(BridgeClip.SyncAction.START, BridgeClip.syncAction(true, true))
        assertEquals(BridgeClip.SyncAction.CLEAN_UP, BridgeClip.syncAction(false, true))
        assertEquals(BridgeClip.SyncAction.NOTHING, BridgeClip.syncAction(false, false))
        assertTrue(BridgeClip.restartOnResume(false, ClipboardState.RUNNING))
        assertTrue(BridgeClip.restartOnResume(true, ClipboardState.WAITING))
        assertFalse(BridgeClip.restartOnResume(true, ClipboardState.MAC_OFF))
    }
}
