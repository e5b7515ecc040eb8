package app.seltarex.panel

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.widget.Toast

/**
 * Sends the clipboard to the other screen on request, and tells the user the outcome with a toast.
 */
object BridgeSend {
    /**
     * Can [text] be sent? If not, says why and returns false. When the clipboard bridge is off, opens the
     * bridge screen instead.
     */
    fun sendable(context: Context, text: String?, sensitive: Boolean, done: () -> Unit = {}): Boolean {
        val app = context.applicationContext
        val main = Handler(Looper.getMainLooper())
        // While it's off, a tap opens the screen where it can be turned on.
        if (!BridgePrefs.clipboardEnabled(app)) {
            // NEW_TASK is required to start an activity from a non-Activity context.
            app.startActivity(Intent(app, BridgeActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            // On every refusal, done runs on the main thread, posted rather than called inline.
            main.post { done() }
            return false
        }
        // The when covers every Skip value plus null, so a new Skip value won't compile until it
        // is handled here.
        return when (BridgeClip.skipReason(text, sensitive)) {
            null -> true
            BridgeClip.Skip.NOTHING -> refuse(main, app, done, R.string.bridge_send_nothing)
            BridgeClip.Skip.TOO_LARGE -> refuse(main, app, done, R.string.bridge_send_too_large)
        }
    }

    private fun refuse(main: Handler, app: Context, done: () -> Unit, res: Int): Boolean {
        main.post {
            Toast.makeText(app, res, Toast.LENGTH_SHORT).show()
            done()
        }
        return false
    }

    fun send(context: Context, text: String?, sensitive: Boolean, done: () -> Unit = {}) {
        // The application context, so the toast survives the calling screen going away.
        if (!sendable(context, text, sensitive, done)) return
        val app = context.applicationContext
        val main = Handler(Looper.getMainLooper())
        val clip = text!!
        // The send runs off the main thread. The link is opened and closed on this thread.
        Thread {
            val link = AgentLink(app)
            val res = try {
                when (BridgeClient(link).sendClipboard(clip)) {
                    SendResult.OK -> R.string.bridge_sent
                    SendResult.OFF -> R.string.bridge_send_off
                    // sendable() checked the size already, but the agent can still refuse it.
                    SendResult.TOO_LARGE -> R.string.bridge_send_too_large
                    SendResult.UNREACHABLE -> R.string.bridge_send_unreachable
                    SendResult.UNKNOWN -> R.string.bridge_send_unknown
                    SendResult.PAIR_AGAIN -> R.string.bridge_pair_again
                }
            } finally {
                // Closed even when sendClipboard throws.
                link.close()
            }
            // Answers that need the user to act stay on screen longer
            val needsAction = res == R.string.bridge_pair_again || res == R.string.bridge_send_unknown
            // Toasts must be shown from the main thread, so the result is posted there.
            main.post { Toast.makeText(app, res, if (needsAction) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).show() }
        }.start()
        // The caller is released right away; the result arrives later as a toast.
        main.post { done() }
    }
}
