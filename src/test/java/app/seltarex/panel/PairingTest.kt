package app.seltarex.panel

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.widget.TextView
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Job 4: a pairing link, confirmed, is claimed over Wi-Fi from a computer on the LAN (a namespace of the run's own). */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PanelWebView::class])
class PairingTest {
    @After fun stopPanels() = PanelWebView.stopAll()

    private fun open(link: String): Pair<Panel, AlertDialog> {
        val panel = PanelWebView.start(Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(link))))
        return panel to ShadowDialog.getLatestDialog() as AlertDialog
    }

    private fun message(dialog: AlertDialog) = dialog.findViewById<TextView>(android.R.id.message).text.toString()

    private fun waitForDialogOrPc(panel: Panel, shown: AlertDialog) = idleUntil("an answer to the claim", 15_000) {
        ShadowDialog.getLatestDialog() !== shown || panel.bridge.pcs(panel.key) != "[]"
    }

    @Test fun confirmedLinkPairsAndAWrongCodeIsRefused(): Unit = Namespace("spair", "10.231.0.1", "10.231.0.2").use { lan ->
        StandIn("--hosts", lan.peer, "--name", "Desk", dir = "target/agent-lan", prefix = lan.exec).use { agent ->
            // A wrong code: the computer refuses it, and the dialog says so.
            val (wrong, ask) = open(agent.pairLink.replace(Regex("code=[A-Z0-9]+"), "code=WRONG1"))
            ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            waitForDialogOrPc(wrong, ask)
            assertEquals(wrong.activity.getString(R.string.pair_failed_code, "Desk"), message(ShadowDialog.getLatestDialog() as AlertDialog))

            val (panel, dialog) = open(agent.pairLink)
            val check = agent.fingerprint.take(8).uppercase().chunked(4).joinToString(" ")
            assertEquals(panel.activity.getString(R.string.pair_message, "Desk", lan.peer, 8766, check), message(dialog))
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            waitForDialogOrPc(panel, dialog)
            val pc = JSONArray(panel.bridge.pcs(panel.key)).getJSONObject(0)
            assertEquals(listOf(agent.fingerprint, "Desk", true), listOf(pc.getString(""), pc.getString("name"), pc.getBoolean("active")))
            assertEquals(panel.activity.getString(R.string.pair_done, "Desk"), ShadowToast.getTextOfLatestToast())
            assertEquals(1, shadowOf(panel.web).reloadInvocations)
            assertTrue(agent.await("POST /api/pair/claim 200").isNotEmpty())
        }
    }
}
