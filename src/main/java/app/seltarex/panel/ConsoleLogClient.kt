/*
 * Logs only error-level console messages from the page, as source:line followed by the message.
 */
package app.seltarex.panel

import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient

/** Surface panel-page JavaScript errors in the log. */
class ConsoleLogClient : WebChromeClient() {
    override fun onConsoleMessage(message: ConsoleMessage): Boolean {
        if (message.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
            Log.e("SeltarexWeb", "${message.sourceId()}:${message.lineNumber()} ${message.message()}")
        }
        // Returning true marks every message handled, so WebView does not log it itself.
        return true
    }
}
