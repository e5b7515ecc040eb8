package app.seltarex.panel

import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebView
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/** Robolectric's WebView, recording every URL loaded and every script evaluated (no JavaScript runs here). */
@Implements(WebView::class)
class PanelWebView : ShadowWebView() {
    @Implementation
    public override fun loadUrl(url: String) {
        urls.add(url)
        if (echo) println("phone: loads $url")
        // As a host, each page loads and finishes.
        if (echo) performSuccessfulPageLoadClientCallbacks()
        super.loadUrl(url)
    }

    @Implementation
    public override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts.add(script)
        if (echo) println("phone: runs ${script.take(300)}")
        super.evaluateJavascript(script, callback)
        // As a host, the storage move's two scripts answer as a page with empty storage would.
        if (echo && callback != null) android.os.Handler(android.os.Looper.getMainLooper())
            .post { callback.onReceiveValue(if (script.startsWith("JSON.stringify")) "\"{}\"" else "true") }
    }

    companion object {
        const val ORIGIN = "http://appassets.androidplatform.net"
        val urls = CopyOnWriteArrayList<String>()
        val scripts = CopyOnWriteArrayList<String>()
        var echo = false
        private val started = ArrayList<org.robolectric.android.controller.ActivityController<MainActivity>>()

        /** Ends every panel started, so no stream of theirs outlives the test. */
        fun stopAll() {
            started.forEach { runCatching { it.pause().stop().destroy() } }
            started.clear()
        }

        /** The activity's WebView after the page has loaded: the page's key comes with the bootstrap script. */
        fun start(controller: org.robolectric.android.controller.ActivityController<MainActivity> =
            Robolectric.buildActivity(MainActivity::class.java), firstStart: Boolean = false): Panel {
            urls.clear(); scripts.clear()
            // Past the first start, localStorage has been moved to the http origin.
            if (!firstStart) controller.get().getSharedPreferences("panel-ui", 0).edit().putBoolean("storage-moved-to-http", true).apply()
            started.add(controller)
            val activity = controller.setup().get()
            val web = activity.window.decorView.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as WebView
            return Panel(activity, web)
        }
    }
}

/** Runs the main looper's work, as the phone would, until [check] holds; fails after [timeoutMs]. */
fun idleUntil(what: String, timeoutMs: Long = 10_000, check: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!check()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        Thread.sleep(50); shadowOf(android.os.Looper.getMainLooper()).idle()
    }
}

/** A started panel: its activity, WebView and `Android` bridge, with the page's side played by the test. */
class Panel(val activity: MainActivity, val web: WebView) {
    val client get() = shadowOf(web).webViewClient
    val bridge get() = shadowOf(web).getJavascriptInterface("Android") as MainActivity.Bridge

    /** The bridge key, as the page gets it from the script the app evaluates when the panel page finishes. */
    val key: String by lazy {
        client.onPageFinished(web, "${PanelWebView.ORIGIN}/assets/www/index.html")
        Regex("__seltarexKey='([^']+)'").find(PanelWebView.scripts.last())!!.groupValues[1]
    }

    /** What the WebView would get for a page request. */
    fun fetch(url: String, headers: Map<String, String> = emptyMap()) = client.shouldInterceptRequest(web, object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = headers
    })
}
