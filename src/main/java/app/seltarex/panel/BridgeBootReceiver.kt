package app.seltarex.panel

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Brings the clipboard service back after boot; enabled only while the clipboard switch is on. */
class BridgeBootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == Intent.ACTION_BOOT_COMPLETED) ClipboardService.sync(context)
    }
}
