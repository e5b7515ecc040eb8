package app.seltarex.panel

import android.app.AlertDialog
import android.app.Application
import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Intent
import android.os.Looper
import android.os.PersistableBundle
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SendToMacActivityTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Before fun switchOn() = BridgePrefs.setClipboardEnabled(app, true)

    private fun open(intent: Intent) = Robolectric.buildActivity(SendToMacActivity::class.java, intent).setup()
    private fun share(text: String) =
        open(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)).get()
    /** As the tile opens it. */
    private fun fromTile() = open(Intent(app, SendToMacActivity::class.java))

    /** Shares [text], confirms once the send button is active, and waits for the toast [res]. */
    private fun confirm(text: String, res: Int) {
        val activity = share(text)
        val send = ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE)
        assertFalse(send.isEnabled)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BridgeClip.CONFIRM_DELAY_MS))
        send.performClick()
        expectToast(res)
        assertTrue(activity.isFinishing)
    }

    private fun expectToast(res: Int) =
        idleUntil("the toast \"${app.getString(res)}\"") { ShadowToast.getTextOfLatestToast() == app.getString(res) }

    @Test fun sharedTextReachesTheComputer() { StandIn().use { agent ->
        agent.installUsbKey(app)
        confirm("from the phone", R.string.bridge_sent)
        agent.await("POST /api/bridge/clipboard 200 from the phone")
    } }

    @Test fun refusals() {
        share(" ")
        expectToast(R.string.bridge_send_nothing)
        share("x".repeat(70 * 1024))
        expectToast(R.string.bridge_send_too_large)
        StandIn("--clipboard", "off").use { agent ->
            agent.installUsbKey(app)
            confirm("from the phone", R.string.bridge_send_off)
        }
        confirm("from the phone", R.string.bridge_send_unreachable)
        BridgePrefs.setClipboardEnabled(app, false)
        share("from the phone")
        assertEquals(BridgeActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test fun tileSendsTheClipboardReadOnFocusButNotASensitiveClip() {
        val clipboard = app.getSystemService(ClipboardManager::class.java)
        clipboard.setPrimaryClip(ClipData.newPlainText("", "copied on the phone"))
        val tile = fromTile()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        tile.windowFocusChanged(true)
        assertEquals("copied on the phone", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
        clipboard.setPrimaryClip(ClipData.newPlainText("", "a password").apply {
            description.extras = PersistableBundle().apply { putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true) }
        })
        fromTile().windowFocusChanged(true)
        expectToast(R.string.bridge_send_nothing)
    }
}
