package app.seltarex.panel

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * The start command: runs the app in Robolectric, its host here, against the running stand-in agent,
 * and prints what the phone shows. Not a test; `mvn test` leaves it out. See the README.
 * -Dpanel.intent=LINK (a pairing link), -Dpanel.seconds=N (default 30), -Dpanel.answer=yes (confirm the pairing dialog),
 * -Dpanel.key=FILE (the stand-in's key file, default target/agent/usb-key.json; "none" for no cable).
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PanelWebView::class])
class RunPanel {
    @Test fun run() {
        val context: Context = RuntimeEnvironment.getApplication()
        // adb's part: the computer pushes its key over the cable.
        val key = File(System.getProperty("panel.key", "target/agent/usb-key.json"))
        if (key.isFile) key.copyTo(File(context.getExternalFilesDir(null), UsbKey.FILE), overwrite = true)
        println("phone: USB key ${if (key.isFile) "from $key" else "absent"}")
        PanelWebView.echo = true
        val intent = System.getProperty("panel.intent")?.let { Intent(Intent.ACTION_VIEW, Uri.parse(it)) }
        PanelWebView.start(Robolectric.buildActivity(MainActivity::class.java, intent), firstStart = true)
        var toasts = 0
        var dialog: AlertDialog? = null
        val end = System.currentTimeMillis() + 1000L * (System.getProperty("panel.seconds") ?: "30").toLong()
        while (System.currentTimeMillis() < end) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (ShadowToast.shownToastCount() != toasts) {
                toasts = ShadowToast.shownToastCount()
                println("phone: toast ${ShadowToast.getTextOfLatestToast()}")
            }
            val shown = ShadowDialog.getLatestDialog() as AlertDialog?
            if (shown != null && shown !== dialog) {
                dialog = shown
                val message = shown.findViewById<TextView>(android.R.id.message)?.text
                println("phone: dialog ${shadowOf(shown).title}: $message")
                if (System.getProperty("panel.answer") == "yes") shown.getButton(AlertDialog.BUTTON_POSITIVE)?.performClick()
            }
        }
        PanelWebView.stopAll()
    }
}
