/*
 * Hosts the panel page in a fullscreen WebView and links it to the agent on the computer and to
 * phone features. Page requests under /agent/ on the asset host go through shouldInterceptRequest
 * to proxy, which forwards them with AgentLink and rewrites status and headers; other asset paths
 * are served from the APK. Page calls arrive through the Bridge inner class, each checked against
 * a per-launch key that panelBootstrap hands to the top window, and events return to the page as
 * evaluateJavascript calls on window hooks. A standby loop on the main-thread handler watches
 * charge or agent replies and drops or restores FLAG_KEEP_SCREEN_ON. On the first start,
 * localStorage is copied from the https asset origin to the http one before the panel loads.
 */
package app.seltarex.panel

import android.app.Activity
import android.app.ActivityManager
import android.app.AlertDialog
import android.app.KeyguardManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.net.Uri
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.Settings
import android.text.format.DateFormat
import android.util.Log
import android.view.Gravity
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import android.widget.Toast

import androidx.webkit.WebViewAssetLoader
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

import java.io.ByteArrayInputStream
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException

import kotlin.math.abs

import org.json.JSONArray
import org.json.JSONObject

/**
 * A fullscreen WebView showing the panel. Calls under /agent/ are proxied to
 * the PC agent, and the `Android` bridge below exposes what the page cannot
 * do itself: phone media, battery, sensors, haptics, fullscreen and standby.
 */
class MainActivity : Activity(), SensorEventListener {

    /**
     * Assigned in onCreate; if WebView construction throws it stays unassigned, and hasWeb reports
     * that.
     */
    private lateinit var web: WebView
    /**
     * Created in onCreate before the WebView. The proxy, the standby probe, pairing, trackpad
     * events and computer selection all go through it, and onDestroy closes it.
     */
    private lateinit var link: AgentLink
    /**
     * Built on link in onCreate, started in onResume and stopped in onPause. Pairing and computer
     * selection also stop it and restart it. Every event it delivers also counts as an agent
     * answer for standby.
     */
    private lateinit var stream: AgentStream
    /**
     * Set first in onDestroy. Late callbacks check it before touching the WebView, such as stream
     * events, evaluateJavascript results and dictation scripts.
     */
    private var destroyed = false
    /**
     * True from onResume, and only once the WebView exists, until onPause or onDestroy. After
     * pairing or a computer change, the stream is started again only while this is true.
     */
    @Volatile private var resumed = false
    /**
     * False when WebView construction failed. In that case onResume returns early, and key and
     * back handling fall back to the default behaviour.
     */
    private val hasWeb get() = ::web.isInitialized
    /**
     * Full match of "auto", or a lower-case two-letter code with an optional 2-4 letter suffix.
     * For example "pt", "zh-Hant" and "en-GB" pass, while "EN" and "en_US" are rejected by
     * setLanguage.
     */
    private val panelLanguageTag = Regex("auto|[a-z]{2}(-[A-Za-z]{2,4})?")
    /**
     * Private preferences holding the panel language tag and the two storage-move flags. Created
     * on first use.
     */
    private val panelPreferences by lazy { getSharedPreferences("panel-ui", MODE_PRIVATE) }

    /** A context in the language the panel is using, for the pairing dialogs. */
    private fun pairingContext(): Context {
        // No stored tag means the panel follows the phone, so the activity itself is returned
        // unchanged.
        val tag = panelPreferences.getString("language", null)
            ?: return this
        // The current configuration is copied so only the locale changes; the activity's own
        // resources keep their language.
        val config = Configuration(resources.configuration)
        config.setLocale(Locale.forLanguageTag(tag))
        // The resulting context is used only for the strings and the layout direction of the
        // pairing dialogs and toasts.
        return createConfigurationContext(config)
    }

    /**
     * Written only by applyStandbySetting, which maps any other input to "off".
     */
    @Volatile private var standbyMode = "off"   // "off" | "power" | "data"
    /**
     * How long the signal must stay lost before the screen is released. Once set, it always lies
     * in 3-600 s; for example graceSec 1 becomes 3 000 ms.
     */
    @Volatile private var standbyGraceMs = 30_000L
    /**
     * Starts true, so power mode counts no loss before the first battery reading.
     * standbyRegisterReceivers replaces it with the sticky battery state.
     */
    @Volatile private var standbyPlugged = true

    /** When the agent last answered. */
    @Volatile private var standbyAgentDataAt = 0L
    /**
     * Last proximity state sent to the page. It is null until the first reading, so that reading
     * is always passed on.
     */
    private var near: Boolean? = null
    /**
     * Created on first use. The scripts it produces run on the WebView only while the activity is
     * not destroyed.
     */
    private val dictation by lazy {
        Dictation(this) { script ->
            if (!destroyed) web.evaluateJavascript(script, null)
        }
    }

    // The light sensor reports continuously while it is registered; only
    // large changes, or changes after a while, are passed to the panel.
    private var lastLuxAt = 0L
    /**
     * Null when there is no sensor service; every sensor call then becomes a no-op through the
     * safe calls.
     */
    private val sensors by lazy { getSystemService(SENSOR_SERVICE) as SensorManager? }

    /**
     * Set by the page through setVolumeKeys. While it is true and the WebView exists, volume keys
     * are consumed and never change the volume.
     */
    @Volatile private var volumeKeysFlipPages = true

    /**
     * -1 marks that there is no reading yet, so the first light reading always counts as a big
     * change.
     */
    private var lastLux = -1f
    /**
     * Serves /assets/ at appassets.androidplatform.net, http allowed, so the
     * panel runs on a real origin with its own localStorage.
     */
    private val assetLoader by lazy {
        // Only /assets/ is mapped. Any other path on this host gets null from the loader, and
        // shouldInterceptRequest then answers 403.
        WebViewAssetLoader.Builder()
            .setHttpAllowed(true)
            .addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(this))
            .build()
    }

    /**
     * Refreshed on every standby tick and by the USB_STATE receiver; a change reposts the tick at
     * once.
     */
    @Volatile private var standbyUsbLink = false
    /**
     * The three receivers are assigned together by standbyRegisterReceivers and set back to null
     * together by standbyUnregisterReceivers.
     */
    private var standbyPowerReceiver: BroadcastReceiver? = null
    private var standbyUsbReceiver: BroadcastReceiver? = null
    private var standbyScreenReceiver: BroadcastReceiver? = null

    /** Has the computer answered within the standby grace window? */
    @Volatile private var standbyHostAlive = true

    /** When the current outage was first seen (for the grace window). */
    @Volatile private var standbyLostSince = 0L

    /** False until a standby setting has been applied. */
    @Volatile private var standbyFromAgent = false

    /** When the agent last woke the screen; cleared when the screen goes off. */
    @Volatile private var standbyAgentWakeAt = 0L

    /** How long after an agent wake the keyguard may still be dismissed. */
    private val standbyAgentWakeWindowMs = 15_000L
    /**
     * Tick interval while the computer is judged present; those ticks only re-judge the state.
     */
    private val standbyHealthPollMs = 2_000L
    /**
     * Tick interval after the screen was released; each of those ticks also sends a background
     * probe.
     */
    private val standbyPollMs = 15_000L
    /**
     * In data mode the agent counts as silent after 12 s without an answer, and the grace period
     * starts only then. With a 30 s grace, the screen goes about 42 s or more after the last
     * answer.
     */
    private val standbySilenceMs = 12_000L
    /**
     * Standby state changes run on the main looper through this handler, including those started
     * from bridge threads.
     */
    private val standbyHandler = Handler(Looper.getMainLooper())
    /**
     * A single background thread, so at most one /api/state probe runs at a time. Shut down in
     * onDestroy.
     */
    private val standbyProbes: ExecutorService = Executors.newSingleThreadExecutor()

    /** Re-judges the standby state and polls again, faster while the computer is there. */
    private val standbyTick = object : Runnable {
        // Each run reposts itself. Every caller therefore removes a pending copy before posting,
        // so only one chain of ticks stays alive.
        override fun run() {
            // Returning without reposting ends the chain; applyStandbySetting or onResume starts
            // it again.
            if (standbyDestroyed || standbyMode == "off") return
            standbyUsbLink = standbyReadUsbLink()
            standbyReconcile()
            // The probe runs off the main thread. A reply lands in standbyAgentDataAt through
            // markHostAnswer and is judged by a later tick.
            if (!standbyHostAlive) standbyProbe()
            // For example, with the computer present the tick runs every 2 s; once the screen is
            // released it runs every 15 s, each time with a probe.
            standbyHandler.postDelayed(this, if (standbyHostAlive) standbyHealthPollMs else standbyPollMs)
        }
    }

    @Volatile private var standbyDestroyed = false

    /**
     * The keep-on flag is dropped only when standby is active and the computer is judged gone. In
     * every other case, including mode off, the screen is held.
     */
    private fun standbyApplyKeepAwake() {
        if (standbyMode != "off" && !standbyHostAlive) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
        window.decorView.requestLayout()
    }

    /**
     * Called from a bridge thread. The fields are written there, while the state reset and
     * receiver work are posted to the main thread.
     */
    private fun applyStandbySetting(mode: String, graceSec: Int) {
        if (standbyDestroyed) return
        val wanted = when (mode.trim().lowercase()) {
            "power" -> "power"
            "data" -> "data"
            else -> "off"
        }
        // Clamped to 3-600 s: for example 0 becomes 3 s and 3600 becomes 600 s.
        val grace = graceSec.coerceIn(3, 600)
        // Repeating the same mode and grace changes nothing, so resending the setting does not
        // reset an outage in progress.
        if (wanted == standbyMode && grace * 1000L == standbyGraceMs) return
        standbyMode = wanted
        standbyGraceMs = grace * 1000L
        standbyFromAgent = true
        Log.i("SELTAREX", "power standby: mode=$standbyMode grace=${grace}s")
        standbyHandler.post {
            // A new setting starts from "computer present": the screen is held and any outage
            // timing starts over.
            standbyHostAlive = true
            standbyLostSince = 0L
            standbyApplyKeepAwake()
            if (standbyMode == "off") {
                // Turning standby off ends the tick chain and releases the broadcast receivers.
                standbyHandler.removeCallbacks(standbyTick)
                standbyUnregisterReceivers()
            } else {
                standbyStartMonitoring()
            }
        }
    }

    /** Plugged in, or charging/full, according to a battery broadcast. */
    private fun standbyPluggedFrom(sticky: Intent?): Boolean {
        // A null intent, for example when there is no sticky battery broadcast, reads as status
        // unknown and unplugged, which gives false.
        val status = sticky?.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN)
            ?: BatteryManager.BATTERY_STATUS_UNKNOWN
        val plugged = sticky?.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) ?: 0
        // Either signal is enough: a nonzero plugged source, or a status of charging or full.
        return plugged != 0 ||
            status == BatteryManager.BATTERY_STATUS_CHARGING ||
            status == BatteryManager.BATTERY_STATUS_FULL
    }

    /**
     * Registering a null receiver only returns the last sticky USB_STATE intent; nothing stays
     * registered.
     */
    private fun standbyReadUsbLink(): Boolean = try {
        val state = registerReceiver(null, IntentFilter("android.hardware.usb.action.USB_STATE"))
        // Linked means configured or connected. A missing sticky intent or any exception gives
        // false.
        state != null &&
            (state.getBooleanExtra("configured", false) || state.getBooleanExtra("connected", false))
    } catch (_: Exception) {
        false
    }

    /**
     * If any receiver is already held, the method returns without registering anything again.
     */
    private fun standbyRegisterReceivers() {
        if (standbyPowerReceiver != null || standbyUsbReceiver != null || standbyScreenReceiver != null) return
        // Battery broadcasts arrive often. Only a change of the plugged state reruns the tick at
        // once.
        val power = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                val plugged = standbyPluggedFrom(intent)
                if (plugged == standbyPlugged) return
                standbyPlugged = plugged
                Log.i("SELTAREX", "power standby: USB charge -> $plugged")
                standbyHandler.removeCallbacks(standbyTick)
                standbyHandler.post(standbyTick)
            }
        }
        // Reruns the tick at once when the USB link state changes; repeated equal readings are
        // ignored.
        val usb = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                val linked = intent?.getBooleanExtra("configured", false) == true ||
                    intent?.getBooleanExtra("connected", false) == true
                if (linked == standbyUsbLink) return
                standbyUsbLink = linked
                Log.i("SELTAREX", "power standby: USB data link -> $linked")
                standbyHandler.removeCallbacks(standbyTick)
                standbyHandler.post(standbyTick)
            }
        }
        // Screen off clears the agent wake time, which closes the keyguard-dismiss window. Screen
        // on, in an active mode, tries the dismiss and re-judges the state at once.
        val screen = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (intent?.action == Intent.ACTION_SCREEN_OFF) {
                    standbyAgentWakeAt = 0L
                    return
                }
                if (standbyMode == "off") return
                standbyDismissKeyguard()
                standbyHandler.removeCallbacks(standbyTick)
                standbyHandler.post(standbyTick)
            }
        }
        standbyScreenReceiver = screen
        standbyPowerReceiver = power
        standbyUsbReceiver = usb
        val screenFilter = IntentFilter()
        screenFilter.addAction(Intent.ACTION_SCREEN_ON)
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF)
        // From API 33 the receivers are registered explicitly as not exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(power, IntentFilter(Intent.ACTION_BATTERY_CHANGED), Context.RECEIVER_NOT_EXPORTED)
            registerReceiver(usb, IntentFilter("android.hardware.usb.action.USB_STATE"), Context.RECEIVER_NOT_EXPORTED)
            registerReceiver(screen, screenFilter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(power, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            registerReceiver(usb, IntentFilter("android.hardware.usb.action.USB_STATE"))
            registerReceiver(screen, screenFilter)
        }
        // Both states are seeded from the sticky broadcasts, so the first tick judges real
        // readings rather than the defaults.
        standbyPlugged = standbyPluggedFrom(registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED)))
        standbyUsbLink = standbyReadUsbLink()
    }

    /**
     * Each unregister is wrapped in runCatching, so a receiver that is no longer registered does
     * not throw out of this path.
     */
    private fun standbyUnregisterReceivers() {
        standbyPowerReceiver?.let { runCatching { unregisterReceiver(it) } }
        standbyUsbReceiver?.let { runCatching { unregisterReceiver(it) } }
        standbyScreenReceiver?.let { runCatching { unregisterReceiver(it) } }
        standbyPowerReceiver = null
        standbyUsbReceiver = null
        standbyScreenReceiver = null
    }

    /**
     * Registers the receivers once, then restarts the tick chain from a single posted run.
     */
    private fun standbyStartMonitoring() {
        if (standbyDestroyed || standbyMode == "off") return
        standbyRegisterReceivers()
        standbyHandler.removeCallbacks(standbyTick)
        standbyHandler.post(standbyTick)
    }

    /**
     * Release the screen once the chosen signal (charge or agent data) has been
     * missing for the grace period; hold it and wake the panel when it returns.
     */
    private fun standbyReconcile() {
        // The mode is read once, so one pass judges against a single value even if a bridge thread
        // changes it meanwhile.
        val mode = standbyMode
        // In power mode the signal is lost while unplugged. In data mode it is lost once no agent
        // answer has come for 12 s. In mode off it is never lost.
        val lost = when (mode) {
            "power" -> !standbyPlugged
            "data" -> SystemClock.elapsedRealtime() - standbyAgentDataAt >= standbySilenceMs
            else -> false
        }
        if (lost) {
            // The first lost tick only records the start of the outage. The grace period is
            // measured from that point, so a release can only happen on a later tick.
            if (standbyLostSince == 0L) {
                standbyLostSince = SystemClock.elapsedRealtime()
                return
            }
            // Example: grace 30 s and the outage starts at t=100 s. Ticks at 102 s to 128 s keep
            // the screen, and the first tick at 130 s or later releases it. The standbyHostAlive
            // check makes the release happen once per outage.
            if (standbyHostAlive && SystemClock.elapsedRealtime() - standbyLostSince >= standbyGraceMs) {
                standbyHostAlive = false
                Log.i("SELTAREX", "power standby: $standbyMode says the computer is gone -> releasing the screen")
                standbyApplyKeepAwake()
            }
            return
        }
        // Any tick with the signal present ends the outage, even if the grace period had not run
        // out.
        standbyLostSince = 0L
        if (!standbyHostAlive) {
            standbyHostAlive = true
            Log.i("SELTAREX", "power standby: the computer is back -> holding the screen")
            standbyApplyKeepAwake()
            // Only a return after a release brings the panel forward and tries the keyguard.
            standbyWakePanel()
        }
    }

    /**
     * Called from stream events, the proxy and the probe thread. It writes a timestamp and, when
     * the screen was released in data mode, reruns the tick at once instead of waiting up to 15 s.
     */
    private fun markHostAnswer() {
        if (standbyDestroyed) return
        standbyAgentDataAt = SystemClock.elapsedRealtime()
        if (!standbyHostAlive && standbyMode == "data") {
            standbyHandler.removeCallbacks(standbyTick)
            standbyHandler.post(standbyTick)
        }
    }

    /**
     * After shutdownNow the executor rejects new tasks; the rejection is swallowed and the probe
     * is skipped.
     */
    private fun standbyExecute(task: Runnable) {
        if (standbyDestroyed) return
        try {
            standbyProbes.execute(task)
        } catch (_: RejectedExecutionException) {
        }
    }

    /** Ask the agent for its state in the background; an answer counts as the computer being there. */
    private fun standbyProbe() {
        standbyExecute {
            try {
                // A failed request, or a reply with code 400 or above, leaves the timestamp
                // unchanged, so the computer stays gone.
                val reply = link.request("GET", "/api/state")
                // The body is closed without being read; only the status code counts.
                reply.body.use { }
                if (reply.code < 400) markHostAnswer()
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Only an intent with the agentWake extra opens the dismiss window, timed from when the intent
     * arrives.
     */
    private fun standbyNoteAgentWake(i: Intent?) {
        if (i != null && i.getBooleanExtra("agentWake", false)) {
            standbyAgentWakeAt = SystemClock.elapsedRealtime()
            standbyDismissKeyguard()
        }
    }

    /**
     * May the keyguard be dismissed? Only while standby is on, the computer
     * is there, and shortly after a wake the agent asked for.
     */
    private fun standbyMayDismissKeyguard(): Boolean {
        // After the screen was released, an agent wake does not dismiss the keyguard until the
        // computer is judged back.
        if (standbyMode == "off" || !standbyHostAlive) return false
        val woke = standbyAgentWakeAt
        if (woke == 0L) return false
        // Example: a wake at t=1000 s allows a dismiss until just before 1015 s; from 1015 s on,
        // nothing is dismissed.
        return SystemClock.elapsedRealtime() - woke < standbyAgentWakeWindowMs
    }

    private fun standbyDismissKeyguard() {
        if (!standbyMayDismissKeyguard()) return
        // requestDismissKeyguard exists only from API 26, so on older versions the call is
        // skipped.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        try {
            (getSystemService(KEYGUARD_SERVICE) as? KeyguardManager)?.requestDismissKeyguard(this, null)
        } catch (e: Exception) {
            Log.w("SELTAREX", "keyguard dismiss failed: $e")
        }
    }

    /**
     * SINGLE_TOP with REORDER_TO_FRONT brings the existing activity forward instead of stacking a
     * new one. This intent has no agentWake extra, so the dismiss below works only inside a window
     * that is already open.
     */
    private fun standbyWakePanel() {
        startActivity(
            Intent(this, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT),
        )
        standbyDismissKeyguard()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Hide the system bars again whenever the window regains focus.
        if (hasFocus) hideSystemUi()
    }

    /**
     * link and stream are created before the WebView, so onPause and onDestroy can stop them even
     * when the WebView failed.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keep the screen on while the panel is in front; standby may release it.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        link = AgentLink(this)
        // Runs off the UI thread. JSONObject.quote turns the event and its data into JavaScript
        // string literals, whatever text they hold.
        stream = AgentStream(link, eventIds = AgentStream.EventIds()) { event, data ->
            markHostAnswer()
            // Evaluating javascript must happen on the UI thread.
            val script = "window.onAgentStream && window.onAgentStream(" +
                JSONObject.quote(event) + ", " + JSONObject.quote(data) + ")"
            runOnUiThread {
                if (!destroyed) web.evaluateJavascript(script, null)
            }
        }
        // A WebView that cannot start must not take the app down: show a
        // plain message instead of the panel.
        web = try {
            WebView(this)
        } catch (e: Exception) {
            Log.e("SELTAREX", "WebView failed to start", e)
            setContentView(TextView(this).apply {
                text = getString(R.string.webview_failed)
                setTextColor(Color.WHITE)
                setBackgroundColor(Color.BLACK)
                textSize = 20f
                gravity = Gravity.CENTER
                setPadding(48, 48, 48, 48)
            })
            // Returning here leaves web unassigned, and the rest of setup is skipped, including
            // the pairing link in the launch intent.
            return
        }
        web.setBackgroundColor(Color.BLACK)
        setContentView(web)

        val s = web.settings
        s.javaScriptEnabled = true
        s.domStorageEnabled = true              // panel settings persist in localStorage
        // Lets the panel start audio or video without a tap.
        s.mediaPlaybackRequiresUserGesture = false
        s.cacheMode = WebSettings.LOAD_NO_CACHE // always the panel shipped with this APK
        s.textZoom = 100                        // the panel's own sizes, not the phone's text zoom
        s.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        web.setVerticalScrollBarEnabled(false)
        web.setHorizontalScrollBarEnabled(false)
        // Haptics come only through the bridge's haptic and buzz calls; the view's own feedback is
        // off.
        web.setHapticFeedbackEnabled(false)

        // JavaScript dialogs need a WebChromeClient.
        web.webChromeClient = ConsoleLogClient()

        web.webViewClient = object : WebViewClient() {
            /**
             * Everything below /agent/ on the asset host is the PC API: proxied
             * for the panel's own requests, refused otherwise. Other asset-host
             * paths come from the APK or fail as 403.
             */
            override fun shouldInterceptRequest(
                view: WebView,
                request: WebResourceRequest,
            ): WebResourceResponse? {
                val url = request.url
                // Requests to any other host are not intercepted and load as usual.
                if (url.host != ASSET_HOST) return null
                if (url.path?.startsWith("/agent/") == true) {
                    // A request that has neither the panel header nor is a plain GET of a listed
                    // image gets an empty 403.
                    return if (fromPanel(request)) proxy(request) else forbidden()
                }
                // The asset loader answers only under /assets/. Its null falls through to the 403
                // at the end of the expression.
                return assetLoader.shouldInterceptRequest(url)?.also {
                    // Scripts are served as JavaScript, not the extension table's guess.
                    if (url.path?.endsWith(".js") == true) {
                        it.mimeType = "text/javascript"
                    }
                }?.also {
                    // An HTML, XML or SVG asset may load only as the top page; in a subframe it
                    // gets 403.
                    if (!request.isForMainFrame && it.mimeType.orEmpty() in DOCUMENT_TYPES)
                        return forbidden()
                } ?: if (url.host == ASSET_HOST) forbidden() else null
            }

            // Hands over the key when the page starts, if document-start scripts are not
            // available.
            override fun onPageStarted(v: WebView, u: String?, f: Bitmap?) = giveKey(v, u)

            override fun onPageFinished(v: WebView, u: String?) {
                // While a storage move is under way, a finished load drives the move step instead
                // of giveKey.
                if (storageMove != 0) moveStorageStep(v, u) else giveKey(v, u)
            }
        }
        // Where supported, the bootstrap runs before any page script, and only in documents from
        // PANEL_ORIGIN.
        if (documentStartKey) {
            WebViewCompat.addDocumentStartJavaScript(web, panelBootstrap(), setOf(PANEL_ORIGIN))
        }
        // Exposed to pages as window.Android. Each method refuses calls whose key does not match,
        // and the bootstrap gives the key only to the top window.
        web.addJavascriptInterface(Bridge(), "Android")
        // No remote inspection of the WebView.
        WebView.setWebContentsDebuggingEnabled(false)
        // The first run copies localStorage before showing the panel, and later runs load the
        // panel directly. A failed move leaves STORAGE_MOVED false, so it is tried again on the
        // next start.
        if (panelPreferences.getBoolean(STORAGE_MOVED, false)) loadPanel() else moveStorage()

        hideSystemUi()
        // The launch intent may carry an agent wake or a pairing link.
        if (savedInstanceState == null) standbyNoteAgentWake(intent)
        handlePairingLink(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stored so that getIntent returns the latest intent, whose data handlePairingLink then
        // clears.
        setIntent(intent)
        standbyNoteAgentWake(intent)
        handlePairingLink(intent)
    }

    /** Ask before trusting a pairing link. */
    private fun handlePairingLink(intent: Intent?) {
        // An intent without a parsable pairing link returns here untouched.
        val pairing = AgentLink.PairLink.parse(intent?.data) ?: return
        // Consume the link so it is handled only once.
        intent?.data = null
        val language = pairingContext()
        // Shows the computer, hosts, port and check value. Nothing is claimed unless the positive
        // button is pressed; the negative button only closes the dialog.
        val dialog = AlertDialog.Builder(this)
            .setTitle(language.getString(R.string.pair_title))
            .setMessage(language.getString(
                R.string.pair_message,
                pairing.pc, pairing.hosts.joinToString(), pairing.port, pairing.check,
            ))
            .setPositiveButton(language.getString(R.string.pair_positive)) { _, _ -> pair(pairing, language) }
            .setNegativeButton(language.getString(R.string.pair_negative), null)
            .setOnDismissListener { hideSystemUi() }
            .show()
        // Dialog buttons exist only after show(), so they are adjusted here.
        pairingButtons(dialog, language)
    }

    /** Buttons without caps, and the layout direction of the panel's language. */
    private fun pairingButtons(dialog: AlertDialog, language: Context): AlertDialog {
        // A right-to-left panel language mirrors the dialog even when the phone itself uses
        // left-to-right.
        dialog.window?.decorView?.layoutDirection = language.resources.configuration.layoutDirection
        for (which in listOf(AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE))
            dialog.getButton(which)?.isAllCaps = false
        return dialog
    }

    /**
     * The claim runs on a plain thread. Its result is applied on the UI thread only while the
     * activity is neither finishing nor destroyed.
     */
    private fun pair(pairing: AgentLink.PairLink, language: Context) {
        Toast.makeText(
            language,
            language.getString(R.string.pair_progress, pairing.pc),
            Toast.LENGTH_SHORT,
        ).show()
        Thread {
            // null means success; otherwise the problem supplies its own localized message.
            val problem = link.claim(pairing)
            runOnUiThread {
                if (!isFinishing && !isDestroyed) {
                    if (problem == null) {
                        Toast.makeText(
                            language,
                            language.getString(R.string.pair_done, pairing.pc),
                            Toast.LENGTH_LONG,
                        ).show()
                        // Reconnect the stream and reload the panel for the new computer.
                        stream.stop()
                        // Restarted only while in front; otherwise onResume starts the stream
                        // later.
                        if (resumed) stream.start()
                        if (hasWeb) web.reload()
                    } else {
                        val dialog = AlertDialog.Builder(this)
                            .setTitle(language.getString(R.string.pair_failed_title))
                            .setMessage(problem.message(language))
                            .setPositiveButton(language.getString(R.string.ok), null)
                            .setOnDismissListener { hideSystemUi() }
                            .show()
                        pairingButtons(dialog, language)
                    }
                }
            }
        }.start()
    }

    /**
     * Header names are matched ignoring case, and with the header any method passes. Without it,
     * only a GET of an exact listed path passes: GET /agent/api/art?x=1 does, but POST
     * /agent/api/art and GET /agent/api/art/1 do not.
     */
    private fun fromPanel(req: WebResourceRequest): Boolean =
        req.requestHeaders.keys.any { it.equals(PANEL_HEADER, ignoreCase = true) } ||
            (req.method == "GET" && req.url.path in READ_ONLY_IMAGES)

    /** Forward a panel call under /agent/ to the agent. */
    private fun proxy(req: WebResourceRequest): WebResourceResponse {
        // For example /agent/api/state becomes /api/state; the encoded path and query are passed
        // on as they are.
        val path = req.url.encodedPath!!.removePrefix("/agent")
        val query = req.url.encodedQuery?.let { "?$it" } ?: ""
        // shouldInterceptRequest runs off the UI thread, so this blocking request does not hold
        // the interface.
        val r = link.request(req.method, path + query)
        if (r.code < 400) markHostAnswer()
        val contentType = r.contentType ?: "application/octet-stream"
        val mime = contentType.substringBefore(';').trim()
        // Example: "text/html; charset=utf-8" gives mime text/html and charset utf-8. Without
        // charset= the charset is null.
        val charset = if (contentType.contains("charset="))
            contentType.substringAfter("charset=").trim() else null
        // WebResourceResponse rejects status codes in 300-399 and outside 100-599, so those become
        // 502. For example 302 or 0 give 502, while 404 stays 404.
        val code = when {
            r.code !in 100..599 || r.code in 300..399 -> 502
            else -> r.code
        }
        // Every proxied response starts from no-store. Of the agent's headers, only the two in
        // PASSED_HEADERS are copied, with names compared in lower case.
        val headers = NO_STORE.toMutableMap()
        for ((key, value) in r.headers) {
            if (key.lowercase() in PASSED_HEADERS) headers[key] = value
        }
        // Images loaded without the panel header never run as a document.
        if (req.url.path in READ_ONLY_IMAGES) {
            // A value sent by the agent wins; only a missing header is filled in.
            if (headers.keys.none { it.equals("Content-Security-Policy", ignoreCase = true) })
                headers["Content-Security-Policy"] = "default-src 'none'; style-src 'unsafe-inline'; sandbox"
            if (headers.keys.none { it.equals("X-Content-Type-Options", ignoreCase = true) })
                headers["X-Content-Type-Options"] = "nosniff"
        }
        // The reason phrase is generic, and the agent's body stream is handed to the WebView to
        // read.
        return WebResourceResponse(
            mime, charset, code,
            if (code < 400) "OK" else "Error",
            headers,
            r.body,
        )
    }

    /** Immersive fullscreen: system bars hidden, shown transiently by a swipe. */
    private fun hideSystemUi() {
        // API 30 and later use the insets controller; older versions use the deprecated visibility
        // flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Content lays out behind the bars, so it does not shift when they appear after a
            // swipe.
            window.setDecorFitsSystemWindows(false)
            window.insetsController?.let {
                it.hide(WindowInsets.Type.systemBars())
                it.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                    View.SYSTEM_UI_FLAG_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        }
    }

    /** Mouse used as a finger - see dispatchTouchEvent below. */
    private var mouseAsFinger = false

    /**
     * A mouse gesture that starts without the secondary or tertiary button is
     * delivered as a finger touch; other mouse use passes through unchanged.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Below API 23, or when the first pointer is not a mouse, the event goes through
        // unchanged.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ev.getToolType(0) != MotionEvent.TOOL_TYPE_MOUSE)
            return super.dispatchTouchEvent(ev)
        if (ev.actionMasked == MotionEvent.ACTION_DOWN)
            // Decided once per gesture, at ACTION_DOWN: a press with the right or middle button
            // held keeps normal mouse behaviour until the gesture ends.
            mouseAsFinger = (ev.buttonState and
                (MotionEvent.BUTTON_SECONDARY or MotionEvent.BUTTON_TERTIARY)) == 0
        if (!mouseAsFinger) return super.dispatchTouchEvent(ev)
        return try {
            // ev.action keeps the pointer-index bits, so multi-pointer actions stay intact in the
            // copy.
            sendAsFinger(ev, ev.action)
        } finally {
            // Reset in finally, so the flag clears even if dispatch throws.
            if (ev.actionMasked == MotionEvent.ACTION_UP || ev.actionMasked == MotionEvent.ACTION_CANCEL)
                mouseAsFinger = false
        }
    }

    /** Dispatch a copy of the event with every pointer as a finger on the touchscreen. */
    private fun sendAsFinger(ev: MotionEvent, action: Int): Boolean {
        val pointerCount = ev.pointerCount
        val properties = Array(pointerCount) { i ->
            MotionEvent.PointerProperties().also {
                ev.getPointerProperties(i, it)
                it.toolType = MotionEvent.TOOL_TYPE_FINGER
            }
        }
        val coords = Array(pointerCount) { i -> MotionEvent.PointerCoords().also { ev.getPointerCoords(i, it) } }
        // The copy has a button state of 0 and the touchscreen as its source, so the WebView sees
        // a finger without mouse buttons.
        val forked = MotionEvent.obtain(ev.downTime, ev.eventTime, action, pointerCount,
            properties, coords, ev.metaState, 0, ev.xPrecision, ev.yPrecision, ev.deviceId, ev.edgeFlags,
            InputDevice.SOURCE_TOUCHSCREEN, ev.flags)
        return try {
            super.dispatchTouchEvent(forked)
        } finally {
            // Only the copy is recycled; the original event belongs to the caller.
            forked.recycle()
        }
    }

    /** Primary button press/release events are consumed while a mouse takes the finger path. */
    override fun dispatchGenericMotionEvent(ev: MotionEvent): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && mouseAsFinger && ev.getToolType(0) == MotionEvent.TOOL_TYPE_MOUSE &&
            (ev.actionMasked == MotionEvent.ACTION_BUTTON_PRESS ||
                ev.actionMasked == MotionEvent.ACTION_BUTTON_RELEASE) &&
            ev.actionButton == MotionEvent.BUTTON_PRIMARY
        ) {
            // A release while other buttons are still held ends the finger gesture here.
            if (ev.actionMasked == MotionEvent.ACTION_BUTTON_RELEASE && ev.buttonState != 0) {
                // The flag is cleared first, then an UP made from this button event ends the
                // finger gesture.
                mouseAsFinger = false
                sendAsFinger(ev, MotionEvent.ACTION_UP)
            }
            // The primary-button event is consumed, because the finger path already stands for it.
            true
        } else {
            super.dispatchGenericMotionEvent(ev)
        }

    /** Hardware volume keys as page keys, consumed while the panel wants them. */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val key = when (event.keyCode) {
            KeyEvent.KEYCODE_VOLUME_UP -> "prev"
            KeyEvent.KEYCODE_VOLUME_DOWN -> "next"
            else -> null
        }
        // Other keys, or volume keys while the page has turned flipping off, keep their normal
        // behaviour.
        if (key == null || !volumeKeysFlipPages || !hasWeb) return super.dispatchKeyEvent(event)
        // Key-down only, and only its first delivery.
        if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0)
            // key can only be "prev" or "next", so it is written into the script directly.
            web.evaluateJavascript("window.onAndroidKey && window.onAndroidKey('$key')", null)
        // Both down and up are consumed, so the volume never changes while flipping is on.
        return true
    }

    /** Back goes to the panel instead of closing the activity. */
    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        if (!hasWeb) { super.onBackPressed(); return }
        // The page decides what Back does; this path never finishes the activity.
        web.evaluateJavascript("window.onAndroidBack && window.onAndroidBack()", null)
    }

    override fun onResume() {
        super.onResume()
        // Runs before the hasWeb check, so the clipboard sync happens even without a WebView.
        ClipboardService.sync(applicationContext)
        if (!hasWeb) return
        resumed = true
        if (standbyMode != "off") {
            standbyHandler.removeCallbacks(standbyTick)
            standbyHandler.post(standbyTick)
        }
        // Covers a resume shortly after an agent wake; outside that window it does nothing.
        standbyDismissKeyguard()
        // Tell the panel it is visible again.
        web.onResume()
        web.evaluateJavascript("window.onAppPause && window.onAppPause(false)", null)
        stream.start()
        // The change listener is set only while in front; onPause and onDestroy clear it.
        PhoneMediaMonitor.onChange = { pushPhoneMedia(it) }
        // With phone media off, the page receives the string "null".
        pushPhoneMedia(
            if (BridgePrefs.phoneMediaEnabled(applicationContext))
                PhoneMediaMonitor.current()
            else
                "null",
        )
        hideSystemUi()
        // Light and proximity readings while in front; onPause unregisters.
        sensors?.getDefaultSensor(Sensor.TYPE_LIGHT)?.let {
            sensors?.registerListener(this, it, SensorManager.SENSOR_DELAY_NORMAL)
        }
        sensors?.getDefaultSensor(Sensor.TYPE_PROXIMITY)?.let {
            sensors?.registerListener(this, it, SensorManager.SENSOR_DELAY_NORMAL)
        }
    }

    /**
     * Only the first grant result is read.
     */
    override fun onRequestPermissionsResult(code: Int, permissions: Array<out String>, grants: IntArray) {
        super.onRequestPermissionsResult(code, permissions, grants)
        // Only the microphone request is passed to dictation, as granted or not.
        if (code == Dictation.PERMISSION_REQUEST) dictation.onPermission(grants.firstOrNull() == PackageManager.PERMISSION_GRANTED)
    }

    /** Hand a phone media snapshot to the page. */
    private fun pushPhoneMedia(json: String) {
        if (!destroyed && hasWeb)
            // The snapshot is passed as a quoted JSON string, and the page parses it itself.
            web.evaluateJavascript("window.onPhoneMedia && window.onPhoneMedia(" + JSONObject.quote(json) + ")", null)
    }

    override fun onPause() {
        // resumed is cleared first, so a pairing or computer change finishing now does not restart
        // the stream.
        resumed = false
        PhoneMediaMonitor.onChange = null
        dictation.cancel(0)
        sensors?.unregisterListener(this)
        stream.stop()
        if (hasWeb) {
            // Tell the panel first, then pause the WebView.
            web.evaluateJavascript("window.onAppPause && window.onAppPause(true)", null)
            web.onPause()
        }
        super.onPause()
    }

    override fun onDestroy() {
        destroyed = true
        resumed = false
        PhoneMediaMonitor.onChange = null
        // Set before the handler and executor are stopped, so any tick, probe or setting already
        // queued returns early.
        standbyDestroyed = true
        standbyHandler.removeCallbacks(standbyTick)
        standbyPowerReceiver?.let { runCatching { unregisterReceiver(it) } }
        standbyUsbReceiver?.let { runCatching { unregisterReceiver(it) } }
        standbyScreenReceiver?.let { runCatching { unregisterReceiver(it) } }
        // Interrupts a running probe and drops queued ones; later executes are rejected and
        // ignored.
        standbyProbes.shutdownNow()
        dictation.cancel(0)
        sensors?.unregisterListener(this)
        stream.stop()
        // The trackpad socket is closed before the link itself.
        link.trackpadSocket.close()
        link.close()
        if (hasWeb) {
            // Detach from the view hierarchy before destroying.
            (web.parent as? ViewGroup)?.removeView(web)
            web.destroy()
        }
        super.onDestroy()
    }

    // Light and proximity readings, passed to the panel when they change enough.
    override fun onSensorChanged(e: SensorEvent) {
        when (e.sensor.type) {
            Sensor.TYPE_LIGHT -> {
                val lux = e.values[0]
                val now = SystemClock.elapsedRealtime()

                // Big means the first reading, or a change above 15% of the last value with a
                // floor of 3 lux. From 100 lux, 116 is big and 110 is not; from 10 lux, 14 is big.
                val big = lastLux < 0 || abs(lux - lastLux) > maxOf(3f, lastLux * 0.15f)
                // A small change is sent only when 10 s have passed since the last value sent.
                if (!big && now - lastLuxAt < 10_000) return
                // Even big changes wait at least 0.7 s, so a burst sends at most one value per 0.7
                // s.
                if (now - lastLuxAt < 700) return
                lastLux = lux
                lastLuxAt = now
                web.evaluateJavascript("window.onAndroidSensor && window.onAndroidSensor('light', $lux)", null)
            }
            Sensor.TYPE_PROXIMITY -> {
                // Near means below 5, or below the sensor's maximum range when that is smaller.
                // For a sensor with range 1 that reports 0 or 1, a reading of 0 is near.
                val nearNow = e.values[0] < minOf(5f, e.sensor.maximumRange)
                // Only changes reach the page.
                if (near == nearNow) return
                near = nearNow
                web.evaluateJavascript("window.onAndroidSensor && window.onAndroidSensor('proximity', $nearNow)", null)
            }
        }
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}

    /** Per-launch secret the page must pass with every bridge call. */
    private val bridgeKey = UUID.randomUUID().toString()

    /**
     * When this is false, giveKey injects the bootstrap whenever a panel-origin page starts or
     * finishes loading.
     */
    private val documentStartKey by lazy {
        WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)
    }

    /** Script that hands the top-level page the bridge key and the phone's languages. */
    private fun panelBootstrap(): String {
        val configuration = resources.configuration
        val languages = JSONArray()
        // API 24 and later list every configured locale in order; older versions give only the
        // primary one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val locales = configuration.locales
            for (i in 0 until locales.size()) {
                languages.put(locales[i].toLanguageTag())
            }
        } else {
            @Suppress("DEPRECATION")
            languages.put(configuration.locale.toLanguageTag())
        }
        // The window.top check keeps the key and the languages out of frames. The JSONArray prints
        // as a JavaScript array literal.
        return "if(window.top===window){" +
            "window.__seltarexKey='$bridgeKey';" +
            "window.__seltarexLanguages=$languages;}"
    }

    private fun loadPanel() {
        // Loaded over http on the asset host, the origin whose localStorage the panel keeps.
        web.loadUrl("$PANEL_ORIGIN/assets/www/index.html")
    }

    /**
     * Copy localStorage from the https asset origin to the http one, once:
     * load the move page on https first, then on http.
     */
    private fun moveStorage() {
        // Step 1 loads the move page on the https origin; moveStorageStep continues from
        // onPageFinished.
        storageMove = 1
        web.loadUrl("https://$ASSET_HOST/assets/www/storage-move.html")
    }

    /**
     * 0 means no move, 1 means waiting for the https page, and 2 means waiting for the http page.
     */
    private var storageMove = 0

    /**
     * Step one reads the https origin's storage; step two writes each key to
     * the http origin, tracking the keys already moved so that a partial move
     * can resume. A failed move makes the next attempt overwrite existing keys.
     */
    private fun moveStorageStep(view: WebView, url: String?) {
        // The URL check keeps a finished event from any other page from advancing the step.
        if (storageMove == 1 && url?.startsWith("https://$ASSET_HOST/") == true) {
            storageMove = 2
            // Reads every key into one JSON object string. evaluateJavascript encodes that string
            // once more, so movedStorage holds a quoted literal that step two passes to
            // JSON.parse.
            view.evaluateJavascript(
                "JSON.stringify(Object.fromEntries(Object.keys(localStorage).map((k) => [k, localStorage.getItem(k)])))",
            ) {
                if (!destroyed) {
                    // A null result becomes "null". Step two then has no data, and the move is
                    // marked as failed.
                    movedStorage = it ?: "null"
                    view.loadUrl("$PANEL_ORIGIN/assets/www/storage-move.html")
                }
            }
        } else if (storageMove == 2 && url?.startsWith("$PANEL_ORIGIN/") == true) {
            // Reset before evaluating, so later page loads are no longer taken as move steps.
            storageMove = 0
            val retry = panelPreferences.getBoolean(STORAGE_MOVE_FAILED, false)
            // Each old key not yet in the done set is copied if the http origin lacks it, or
            // always on a retry. Each key is recorded in MOVED_KEYS after its write, so an
            // interrupted move resumes. Example: old {a:1,b:2} and http has a:9; the first run
            // keeps a:9 and adds b:2, while a retry writes a:1.
            view.evaluateJavascript(
                "(() => { try { const old = JSON.parse(" + movedStorage + ") || {}; " +
                    "const done = new Set(JSON.parse(localStorage.getItem('" + MOVED_KEYS + "') || '[]')); " +
                    "for (const [k, v] of Object.entries(old)) { " +
                    " if (k === '" + MOVED_KEYS + "' || done.has(k)) continue; " +
                    " if (" + retry + " || localStorage.getItem(k) === null) localStorage.setItem(k, v); " +
                    " done.add(k); localStorage.setItem('" + MOVED_KEYS + "', JSON.stringify([...done])); } " +
                    "localStorage.removeItem('" + MOVED_KEYS + "'); return true; } " +
                    "catch (_) { return false; } })()",
            ) {
                if (!destroyed) {
                    // Success needs data from step one and a true result. Anything else sets the
                    // failed flag, so the next start's move overwrites existing keys.
                    if (movedStorage != "null" && it == "true")
                        panelPreferences.edit().putBoolean(STORAGE_MOVED, true).apply()
                    else
                        panelPreferences.edit().putBoolean(STORAGE_MOVE_FAILED, true).apply()
                    // The panel loads in either case; only the flags differ.
                    loadPanel()
                }
            }
        }
    }

    /**
     * The JSON text from step one, written verbatim into the step-two script.
     */
    private var movedStorage = "null"

    private fun giveKey(view: WebView, url: String?) {
        // Only where document-start scripts are missing, and only for pages on the panel origin.
        if (!documentStartKey && url?.startsWith("$PANEL_ORIGIN/") == true)
            view.evaluateJavascript(panelBootstrap(), null)
    }

    /**
     * The `Android` bridge. @JavascriptInterface methods run on a binder
     * thread, so anything that touches views hops over with runOnUiThread.
     * Every call must carry the bridge key.
     */
    inner class Bridge {
        /**
         * 7 basic types, the swipes for 3 and 4 fingers in four directions (8 entries), and spread
         * and pinch: 17 in all. Any other type is dropped before reaching the link.
         */
        private val validTrackpadTypes = setOf(
            "move", "click", "rightClick", "mousedown", "mouseup", "scroll", "hscroll",
        ) + (3..4).flatMap { fingers -> listOf("up", "down", "left", "right").map { direction -> "swipe$fingers$direction" } } +
            listOf("spread", "pinch")

        /**
         * Compares the caller's key with this launch's random UUID. A caller without it gets only
         * each method's refusal value.
         */
        private fun ok(key: String) = key == bridgeKey
        /**
         * Read on every call, so the phone-media switch takes effect at once.
         */
        private fun phoneMediaOn() = BridgePrefs.phoneMediaEnabled(applicationContext)

        /** Phone now-playing for the panel's media card. */
        @JavascriptInterface
        fun phoneMedia(key: String): String =
            if (ok(key) && phoneMediaOn()) PhoneMediaMonitor.current() else "null"

        /**
         * A refused or disabled call returns an empty string instead of art.
         */
        @JavascriptInterface
        fun phoneMediaArt(key: String, id: Int): String =
            if (ok(key) && phoneMediaOn()) PhoneMediaMonitor.art(id) else ""

        /**
         * Audio state as JSON, or the string "null" when the call is refused or disabled.
         */
        @JavascriptInterface
        fun phoneAudio(key: String): String =
            if (ok(key) && phoneMediaOn()) PhoneMediaMonitor.audioJson(applicationContext) else "null"

        /**
         * false when the call is refused or disabled, or when setting the volume fails. The
         * percent is passed on unchanged.
         */
        @JavascriptInterface
        fun phoneVolume(key: String, percent: Int): Boolean =
            ok(key) && phoneMediaOn() && PhoneMediaMonitor.setVolume(applicationContext, percent)

        @JavascriptInterface
        fun phoneMute(key: String): Boolean =
            ok(key) && phoneMediaOn() && PhoneMediaMonitor.toggleMute(applicationContext)

        /**
         * A NaN or infinite position becomes 0 ms.
         */
        @JavascriptInterface
        fun phoneMediaControl(key: String, action: String, ms: Double): Boolean =
            ok(key) && phoneMediaOn() && PhoneMediaMonitor.control(action, ms.takeIf { it.isFinite() }?.toLong() ?: 0L)

        /** One trackpad event to the agent, sent through the link. */
        @JavascriptInterface
        fun trackpad(key: String, type: String, dx: Float, dy: Float, delta: Float) {
            if (!ok(key) || type !in validTrackpadTypes) return
            // Each non-finite value becomes 0; for example a NaN dx is sent as 0.
            val boundedDx = dx.takeIf { it.isFinite() } ?: 0f
            val boundedDy = dy.takeIf { it.isFinite() } ?: 0f
            val boundedDelta = delta.takeIf { it.isFinite() } ?: 0f
            link.sendTrackpad(type, boundedDx, boundedDy, boundedDelta)
        }

        /**
         * Remember the panel's language for native dialogs, normalizing a few
         * tags; "auto" clears the choice.
         */
        @JavascriptInterface
        fun setLanguage(key: String, tag: String) {
            // A failed key check or pattern match leaves the stored language unchanged.
            if (!ok(key) || !panelLanguageTag.matches(tag)) return
            // Bare pt and zh become regional tags, and zh-Hant becomes zh-TW. "auto" stores null,
            // which removes the entry, so pairingContext follows the phone.
            val storedTag = when (tag) {
                "pt" -> "pt-PT"
                "zh" -> "zh-CN"
                "zh-Hant" -> "zh-TW"
                "auto" -> null
                else -> tag
            }
            // Written only when the value changes.
            if (panelPreferences.getString("language", null) != storedTag)
                panelPreferences.edit().putString("language", storedTag).apply()
        }

        /**
         * A negative value hands brightness back to the system. Other values are clamped to
         * 0.01-1, so 0 becomes 0.01 and 2 becomes 1.
         */
        @JavascriptInterface
        fun setBrightness(key: String, value: Float) {
            if (!ok(key)) return
            runOnUiThread {
                val attr = window.attributes
                attr.screenBrightness =
                    if (value < 0) WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
                    else value.coerceIn(0.01f, 1f)
                window.attributes = attr
            }
        }

        /**
         * A fixed 14 ms pulse at default amplitude; nothing happens on a device without a
         * vibrator.
         */
        @JavascriptInterface
        fun haptic(key: String) {
            if (!ok(key)) return
            val vibrator = getSystemService(VIBRATOR_SERVICE) as Vibrator? ?: return
            if (!vibrator.hasVibrator()) return
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(14, VibrationEffect.DEFAULT_AMPLITUDE))
            } else {
                @Suppress("DEPRECATION") vibrator.vibrate(14)
            }
        }

        /** Vibrate a comma-separated pattern of milliseconds. */
        @JavascriptInterface
        fun buzz(key: String, pattern: String) {
            if (!ok(key)) return
            val vibrator = getSystemService(VIBRATOR_SERVICE) as Vibrator? ?: return
            // Entries that do not parse are dropped: "0, 40, x, 60" gives [0, 40, 60]. The
            // waveform starts with an off period, and -1 means no repeat.
            val timings = pattern.split(',')
                .mapNotNull { it.trim().toLongOrNull() }.toLongArray()
            if (!vibrator.hasVibrator() || timings.isEmpty()) return
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createWaveform(timings, -1))
            } else {
                @Suppress("DEPRECATION") vibrator.vibrate(timings, -1)
            }
        }

        /**
         * Only the key is checked here; applyStandbySetting normalizes the mode and clamps the
         * grace.
         */
        @JavascriptInterface
        fun setStandby(key: String, mode: String, graceSec: Int) {
            if (!ok(key)) return
            applyStandbySetting(mode, graceSec)
        }

        @JavascriptInterface
        fun battery(key: String): String {
            if (!ok(key)) return "{}"
            val intent = registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            val level = intent?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
            val scale = intent?.getIntExtra(BatteryManager.EXTRA_SCALE, 100) ?: 100
            val plugged = intent?.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) ?: 0
            // The extra is in tenths of a degree, so 312 becomes 31.2.
            val temp = (intent?.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) ?: 0) / 10.0
            // The charging source as the panel names it.
            val source = when (plugged) {
                BatteryManager.BATTERY_PLUGGED_AC -> "ac"
                BatteryManager.BATTERY_PLUGGED_USB -> "usb"
                BatteryManager.BATTERY_PLUGGED_WIRELESS -> "wireless"
                else -> ""
            }
            // The same sticky read as standbyReadUsbLink, reporting all three flags; any failure
            // gives null.
            val usb = try {
                val u = registerReceiver(null, IntentFilter("android.hardware.usb.action.USB_STATE"))
                u?.let {
                    JSONObject()
                        .put("connected", it.getBooleanExtra("connected", false))
                        .put("configured", it.getBooleanExtra("configured", false))
                        .put("adb", it.getBooleanExtra("adb", false))
                }
            } catch (_: Exception) { null }
            // The level is a whole percent of the scale: level 45 of scale 50 gives 90, and -1
            // means unknown. usb is a JSON null when there is no USB state.
            return JSONObject()
                .put("level", if (level >= 0) level * 100 / scale else -1)
                .put("plugged", plugged != 0)
                .put("temp", temp)
                .put("source", source)
                .put("usb", usb ?: JSONObject.NULL)
                .toString()
        }

        /**
         * Any failure to read the setting reports false.
         */
        @JavascriptInterface
        fun usbDebugging(key: String): Boolean {
            if (!ok(key)) return false
            return try {
                Settings.Global.getInt(contentResolver, Settings.Global.ADB_ENABLED, 0) == 1
            } catch (_: Exception) { false }
        }

        /**
         * Falls back to the device info screen when developer settings cannot open. true only
         * means the attempt was posted.
         */
        @JavascriptInterface
        fun openDeveloperSettings(key: String): Boolean {
            if (!ok(key)) return false
            runOnUiThread {
                try {
                    startActivity(Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                } catch (_: Exception) {
                    try {
                        startActivity(Intent(Settings.ACTION_DEVICE_INFO_SETTINGS)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    } catch (_: Exception) {}
                }
            }
            return true
        }

        /**
         * true only means that opening the page was posted, not that a viewer opened it.
         */
        @JavascriptInterface
        fun openUsbGuide(key: String): Boolean {
            if (!ok(key)) return false
            runOnUiThread {
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(
                        "https://usb-guide.example/usb/",
                    )).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                } catch (_: Exception) {}
            }
            return true
        }

        /** The link's current route, in lower case. */
        @JavascriptInterface
        fun transport(key: String): String =
            if (ok(key)) link.route.name.lowercase() else ""

        /**
         * Only a call with the key changes the flag; dispatchKeyEvent reads it on the next key.
         */
        @JavascriptInterface
        fun setVolumeKeys(key: String, enabled: Boolean) {
            if (ok(key)) volumeKeysFlipPages = enabled
        }

        /** Whether the OS clock uses 24 hours, so auto follows the phone. */
        @JavascriptInterface
        fun is24Hour(key: String): Boolean =
            if (ok(key)) DateFormat.is24HourFormat(this@MainActivity) else true

        /** Which sensors the phone has, so Settings only shows rows it can use. */
        @JavascriptInterface
        fun sensors(key: String): String {
            if (!ok(key)) return "{}"
            // Reports only whether each sensor exists; nothing is registered.
            return JSONObject()
                .put("light", sensors?.getDefaultSensor(Sensor.TYPE_LIGHT) != null)
                .put("proximity", sensors?.getDefaultSensor(Sensor.TYPE_PROXIMITY) != null)
                .toString()
        }

        /** Open the bridge screen as its own activity. */
        @JavascriptInterface
        fun openBridge(key: String) {
            if (!ok(key)) return
            runOnUiThread {
                startActivity(Intent(this@MainActivity, BridgeActivity::class.java))
            }
        }

        /** Turn screen pinning (lock task mode) on or off. */
        @JavascriptInterface
        fun setPinned(key: String, on: Boolean) {
            // Changes state only when the wanted state differs; errors from startLockTask or
            // stopLockTask are ignored.
            if (!ok(key)) return
            runOnUiThread {
                val am = getSystemService(ACTIVITY_SERVICE) as ActivityManager
                // From API 23, any lock task state other than none counts as pinned.
                val pinned =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) am.lockTaskModeState != ActivityManager.LOCK_TASK_MODE_NONE
                    else @Suppress("DEPRECATION") am.isInLockTaskMode
                try {
                    if (on && !pinned) startLockTask()
                    else if (!on && pinned) stopLockTask()
                } catch (_: Exception) { }
            }
        }

        /** The saved computers, as JSON. */
        @JavascriptInterface
        fun pcs(key: String): String = if (!ok(key)) "[]" else link.pcsJson()

        /**
         * Switch to another saved computer. When the change goes through, the
         * stream restarts and the panel reloads.
         */
        @JavascriptInterface
        fun selectPc(key: String, id: String) {
            if (!ok(key)) return
            // Only when this call returns true do the clipboard sync, the stream restart and the
            // reload follow.
            if (PhoneNotificationListener.changeComputer { link.select(id) }) {
                bridgeFollowsComputer()
                runOnUiThread {
                    // The activity may be finishing or destroyed by the time this runs, and is
                    // then left alone.
                    if (isFinishing || isDestroyed) return@runOnUiThread
                    stream.stop()
                    if (resumed) stream.start()
                    if (hasWeb) web.reload()
                }
            }
        }

        @JavascriptInterface
        fun forgetPc(key: String, id: String) {
            if (!ok(key)) return
            // The lambda always returns true, and the result of changeComputer is not checked; the
            // clipboard sync follows in every case.
            PhoneNotificationListener.changeComputer { link.forget(id); true }
            bridgeFollowsComputer()
        }

        /** Let the clipboard service follow a change of computer. */
        private fun bridgeFollowsComputer() {
            ClipboardService.sync(applicationContext)
        }

        /**
         * false when the key is refused; otherwise the link's answer.
         */
        @JavascriptInterface
        fun canWake(key: String): Boolean = ok(key) && link.canWake()

        /** Wake a saved computer. */
        @JavascriptInterface
        fun wakePc(key: String, id: String): Boolean = ok(key) && link.wake(id)

        /** Portrait, free rotation, or landscape (the default). */
        @JavascriptInterface
        fun setOrientation(key: String, mode: String) {
            if (!ok(key)) return
            runOnUiThread {
                // Any unknown mode falls back to landscape.
                val want = when (mode) {
                    "portrait" -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                    "auto" -> ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
                    else -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                }
                // Only a different value is applied.
                if (requestedOrientation != want) requestedOrientation = want
            }
        }

        /** Offer the panel as a home screen by enabling or disabling its alias. */
        @JavascriptInterface
        fun setHomeScreen(key: String, on: Boolean) {
            if (!ok(key)) return
            // Only the HomeAlias component in this package is toggled. DONT_KILL_APP keeps the
            // running process alive.
            val alias = ComponentName(this@MainActivity, "$packageName.HomeAlias")
            val state =
                if (on) PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                else PackageManager.COMPONENT_ENABLED_STATE_DISABLED
            if (packageManager.getComponentEnabledSetting(alias) != state)
                packageManager.setComponentEnabledSetting(alias, state, PackageManager.DONT_KILL_APP)
        }

        @JavascriptInterface
        fun version(key: String): String {
            if (!ok(key)) return ""
            // A missing versionName reads as an empty string.
            return packageManager.getPackageInfo(packageName, 0).versionName ?: ""
        }

        @JavascriptInterface
        fun canListen(key: String): Boolean = ok(key) && dictation.available()

        /** Start dictation; the language tag is reduced to letters, digits and dashes. */
        @JavascriptInterface
        fun listen(key: String, lang: String, offline: Boolean): Int {
            // A refused call returns 0.
            if (!ok(key)) return 0
            // Cut to 20 characters and then filtered: "en_US" becomes "enUS".
            val cleanLang = lang.take(20).filter { it.isLetterOrDigit() || it == '-' }
            return dictation.start(cleanLang, offline)
        }

        @JavascriptInterface
        fun stopListening(key: String, id: Int) {
            // Non-positive ids are ignored, so the 0 from a refused listen stops nothing.
            if (ok(key) && id > 0) dictation.stop(id)
        }

        @JavascriptInterface
        fun cancelListening(key: String, id: Int) {
            if (ok(key) && id > 0) dictation.cancel(id)
        }
    }

    companion object {
        /** Header that marks a request as the panel's own. */
        private const val PANEL_HEADER = "X-SELTAREX-Panel"

        /** The asset loader's host, and the panel's origin on it. */
        private const val ASSET_HOST = "appassets.androidplatform.net"
        /**
         * Uses http, not https: the origin the storage move writes into and the only origin the
         * bootstrap script targets.
         */
        private const val PANEL_ORIGIN = "http://$ASSET_HOST"
        /**
         * Set once localStorage has been moved; from then on the panel loads directly.
         */
        private const val STORAGE_MOVED = "storage-moved-to-http"
        /**
         * Set after any failed move, so later attempts overwrite keys the http origin already has.
         */
        private const val STORAGE_MOVE_FAILED = "storage-move-to-http-failed"
        /**
         * A localStorage key on the http origin listing the keys already copied; it is removed
         * when a move completes.
         */
        private const val MOVED_KEYS = "seltarex-storage-move-done"

        /** Sent with every proxied and refused response. */
        private val NO_STORE = mapOf("Cache-Control" to "no-store")

        /**
         * An empty plain-text 403 with no-store, used for refused agent calls and for unknown or
         * framed assets.
         */
        private fun forbidden() = WebResourceResponse(
            "text/plain", "utf-8", 403, "Forbidden", NO_STORE, ByteArrayInputStream(ByteArray(0)),
        )

        /** Image endpoints the panel may load with a plain GET, without its header. */
        private val READ_ONLY_IMAGES = setOf(
            "/agent/api/art",
            "/agent/api/controls/radio-logo",
            "/agent/api/apps/icon", "/agent/api/discord/img",
            "/agent/api/shortcuts/icon", "/agent/api/steam/cover", "/agent/api/wallpaper",
        )

        /** Agent response headers passed on to the WebView. */
        private val PASSED_HEADERS = setOf(
            "content-security-policy", "x-content-type-options",
        )

        /** Types that render as a document; refused outside the main frame. */
        private val DOCUMENT_TYPES = setOf(
            "text/html", "application/xhtml+xml", "image/svg+xml",
            "text/xml", "application/xml",
        )
    }
}
