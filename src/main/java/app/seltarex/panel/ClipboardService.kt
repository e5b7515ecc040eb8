package app.seltarex.panel

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper

/**
 * Puts the computer's clipboard on the phone: a foreground service that reads the agent's
 * `/api/bridge/stream` while the clipboard switch is on.
 */
class ClipboardService : Service() {
    private val main = Handler(Looper.getMainLooper())
    private val ids = AgentStream.EventIds()
    private var link: AgentLink? = null
    private var stream: AgentStream? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Every start must go foreground, also the one that stops at once.
        startForeground(NOTIFICATION_ID, notification())
        // The switch may have gone off between sync() and this start.
        if (!BridgePrefs.clipboardEnabled(this)) { stopSelf(); return START_NOT_STICKY }
        // A second start (sync() on resume) reconnects at once instead of waiting out the retry.
        stream?.stop()
        val agent = link ?: AgentLink(applicationContext).also { link = it }
        BridgePrefs.clipboardState = ClipboardState.WAITING
        stream = AgentStream(agent, "/api/bridge/stream", eventIds = ids,
            onFailure = { code -> BridgePrefs.clipboardState = BridgeClip.stateAfterFailure(code) },
        ) { event, data ->
            when (event) {
                "open" -> BridgePrefs.clipboardState = ClipboardState.RUNNING
                "close" -> BridgePrefs.clipboardState = ClipboardState.WAITING
                else -> BridgeClip.parseEvent(event, data)?.let { text -> main.post { copy(text) } }
            }
        }.also { it.start() }
        streaming = true
        BridgePrefs.setLive(this, true)
        return START_STICKY
    }

    private fun copy(text: String) {
        (getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
            .setPrimaryClip(ClipData.newPlainText(getString(R.string.bridge_notification_channel), text))
    }

    /** The ongoing notification a foreground service needs, with its channel from API 26. */
    private fun notification(): Notification {
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(CHANNEL, getString(R.string.bridge_notification_channel),
                NotificationManager.IMPORTANCE_LOW)
            getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
            Notification.Builder(this, CHANNEL)
        } else @Suppress("DEPRECATION") Notification.Builder(this)
        return builder.setSmallIcon(R.drawable.ic_tile)
            .setContentTitle(getString(R.string.bridge_notification_title))
            .setOngoing(true)
            .build()
    }

    override fun onDestroy() {
        stream?.stop()
        stream = null
        link?.close()
        streaming = false
        BridgePrefs.clipboardState = ClipboardState.STOPPED
        super.onDestroy()
    }

    companion object {
        private const val CHANNEL = "clipboard"
        private const val NOTIFICATION_ID = 1

        /** Whether a service of this process has a stream; false again after the process dies. */
        @Volatile private var streaming = false

        /** Starts or stops the service to follow the clipboard switch; on resume it also
         *  reconnects a stream that is waiting for the computer. */
        fun sync(context: Context) {
            val app = context.applicationContext
            val intent = Intent(app, ClipboardService::class.java)
            when (BridgeClip.syncAction(BridgePrefs.clipboardEnabled(app), BridgePrefs.live(app))) {
                BridgeClip.SyncAction.START ->
                    if (BridgeClip.restartOnResume(streaming, BridgePrefs.clipboardState)) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) app.startForegroundService(intent)
                        else app.startService(intent)
                    }
                BridgeClip.SyncAction.CLEAN_UP -> {
                    app.stopService(intent)
                    BridgePrefs.setLive(app, false)
                }
                BridgeClip.SyncAction.NOTHING -> {}
            }
        }
    }
}
