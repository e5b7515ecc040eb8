package app.seltarex.panel

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

// SKELETON: filled by its owner.
class ClipboardService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null
    companion object {
        fun sync(context: Context) {}
    }
}
