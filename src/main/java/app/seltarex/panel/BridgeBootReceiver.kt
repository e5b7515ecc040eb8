package app.seltarex.panel

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

// SKELETON: filled by its owner.
class BridgeBootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {}
}
