/*
 * Runs one platform speech-recognition session at a time and reports its progress to the page as
 * JavaScript calls through js. start hands back an id at once and does the rest on the main
 * looper. There it either asks for the microphone permission, parking the request in waitingFor
 * until onPermission brings the answer, or goes straight to begin. begin replaces any live
 * session, creates the recognizer and wires its listener, and end tears it all down. session holds
 * the live id, or 0 when none runs, and stop and cancel act only when their id matches it.
 */
package app.seltarex.panel

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject

/**
 * Voice dictation through the platform speech recognizer. Events flow back to the panel page via
 * window.onAndroidSpeech(kind,text,sessionId).
 *
 * Everything that can fail is reported as an "error" event, never a silent no-op.
 */
class Dictation(private val activity: Activity, private val js: (String) -> Unit) {
    /**
     * State below changes only in code posted to this handler and in the recognizer listener,
     * which the platform calls on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())
    private var recognizer: SpeechRecognizer? = null
    /**
     * Counts from 1, since incrementAndGet runs first, so 0 is never a session id and can mean "no
     * session" in session and "any" in cancel.
     */
    private val ids = AtomicInteger()
    private var session = 0
    /**
     * The request held while the permission dialog is up; there is at most one, because a newer
     * start cancels the older one.
     */
    private var waitingFor: Request? = null

    /** Hard cap on one session, so a forgotten session can't keep the mic on forever. */
    private val timeLimit = Runnable { recognizer?.stopListening() }

    /**
     * Only a query: begin checks again itself and reports "unavailable" as an error event.
     */
    fun available(): Boolean = SpeechRecognizer.isRecognitionAvailable(activity)

    /**
     * Returns the new id before any work runs, so the caller can match later events; only the
     * atomic counter is touched on the calling thread.
     */
    fun start(lang: String, offline: Boolean): Int {
        val id = ids.incrementAndGet()
        main.post {
            val request = Request(id, lang, offline)
            when {
                !granted() -> {
                    // A request already waiting on the dialog is told it was cancelled and is
                    // replaced; the dialog is asked for only once, so two quick starts open one
                    // prompt and the later request is the one begun on grant.
                    val stale = waitingFor
                    if (stale != null) send("error", "cancelled", stale.id)
                    val alreadyAsking = waitingFor != null
                    waitingFor = request
                    if (!alreadyAsking) {
                        activity.requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), PERMISSION_REQUEST)
                    }
                }
                else -> begin(request)
            }
        }
        return id
    }

    /**
     * Below Android 6.0 the permission is granted at install time, so there is nothing to check.
     */
    private fun granted() =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
            activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

    /**
     * Takes the dialog's answer for the parked request; with no request waiting it does nothing,
     * so a duplicate result is ignored.
     */
    fun onPermission(granted: Boolean) {
        val request = waitingFor ?: return
        waitingFor = null
        if (granted) {
            begin(request)
            return
        }
        // After a denial, a false rationale flag means the system will not show the prompt again,
        // reported as "permission-blocked"; otherwise the reason is plain "permission".
        val reason = if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
            !activity.shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)
        ) {
            "permission-blocked"
        } else {
            "permission"
        }
        send("error", reason, request.id)
    }

    /**
     * Ends capture but lets the recognizer finish, so final results or an error still arrive
     * through the listener; returns whether the post was queued, not whether a session matched.
     */
    fun stop(id: Int): Boolean = main.post { if (id == session) recognizer?.stopListening() }

    /**
     * Abort a running or pending request. A pending permission request is dropped only when its id
     * matches [id]; a running session is aborted when its id matches or when `id == 0`.
     */
    fun cancel(id: Int): Boolean = main.post {
        // Example: cancel(0) leaves a pending request alone but aborts any running session;
        // cancel(7) drops pending request 7 and aborts only session 7.
        waitingFor?.let { pending ->
            if (!(id != 0 && pending.id == id)) return@let
            waitingFor = null
            send("error", "cancelled", pending.id)
        }
        if (recognizer == null) return@post
        if (id != 0 && id != session) return@post
        // Read before end() resets session to 0, so the event carries the aborted id.
        val aborted = session
        end()
        send("error", "cancelled", aborted)
    }

    private fun begin(request: Request) {
        if (recognizer != null) {
            // One session at a time: a new request replaces the running one, which is told so.
            val replaced = session
            end()
            send("error", "cancelled", replaced)
        }
        if (!SpeechRecognizer.isRecognitionAvailable(activity)) {
            send("error", "unavailable", request.id)
            return
        }
        // createOnDeviceSpeechRecognizer needs API 31 (S), so older versions report
        // "offline-unsupported" without creating anything.
        if (request.offline && Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            send("error", "offline-unsupported", request.id)
            return
        }
        // Creating an on-device recognizer throws when none is available.
        val created = try {
            if (request.offline) {
                SpeechRecognizer.createOnDeviceSpeechRecognizer(activity)
            } else {
                SpeechRecognizer.createSpeechRecognizer(activity)
            }
        } catch (err: UnsupportedOperationException) {
            send("error", "offline-unavailable", request.id)
            return
        }
        // The recognizer and session are set only after creation succeeds, so a failed create
        // leaves the state that end() left.
        recognizer = created
        session = request.id
        // Captured for the listener so each callback reports its own session's id even after
        // session has moved on.
        val id = request.id
        created.setRecognitionListener(object : RecognitionListener {
            override fun onReadyForSpeech(params: Bundle?) = send("ready", "", id)
            override fun onBeginningOfSpeech() {}
            override fun onRmsChanged(rmsdB: Float) {}
            override fun onBufferReceived(buffer: ByteArray?) {}
            override fun onEndOfSpeech() = send("end", "", id)
            override fun onPartialResults(partialResults: Bundle?) = send("partial", first(partialResults), id)
            override fun onEvent(eventType: Int, params: Bundle?) {}

            override fun onResults(results: Bundle?) {
                // Tear down only if this is still the live session.
                if (session == id) end()
                // The event is sent either way, tagged with its own id, so the page can tell a
                // replaced session's result from the live one's.
                send("final", first(results), id)
            }

            override fun onError(error: Int) {
                if (session == id) end()
                // The numeric error code is passed as its decimal string.
                send("error", error.toString(), id)
            }
        })
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
            // Identifies this app to the recognizer.
            .putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, activity.packageName)
        // Offline requests also ask the engine to prefer on-device recognition.
        if (request.offline) intent.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true)
        if (request.lang.isNotBlank()) intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, request.lang)
        created.startListening(intent)
        // The cap starts once listening begins; end() removes it, so each session has at most one
        // pending timer.
        main.postDelayed(timeLimit, MAX_MS)
    }

    /**
     * With no recognizer this only clears the timer and resets session to 0, so repeated calls do
     * no harm.
     */
    private fun end() {
        main.removeCallbacks(timeLimit)
        recognizer?.let { running ->
            // Stop capturing, then release the recognizer.
            running.cancel()
            running.destroy()
        }
        recognizer = null
        session = 0
    }

    /**
     * The first candidate in the results list, or "" when the bundle, the list or its first entry
     * is missing.
     */
    private fun first(b: Bundle?): String = b?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull().orEmpty()

    /**
     * Text is cut to MAX_CHARS, then JSONObject.quote makes it a quoted, escaped string literal so
     * its quotes and newlines stay inside the string; e.g. send("partial", "hi", 3) runs
     * window.onAndroidSpeech && window.onAndroidSpeech("partial", "hi", 3), which does nothing
     * when the page defines no handler.
     */
    private fun send(kind: String, text: String, id: Int) =
        js("window.onAndroidSpeech && window.onAndroidSpeech(${JSONObject.quote(kind)}, ${JSONObject.quote(text.take(MAX_CHARS))}, $id)")

    private data class Request(val id: Int, val lang: String, val offline: Boolean)

    companion object {
        // Request code passed to requestPermissions for the microphone prompt.
        const val PERMISSION_REQUEST = 41

        /** Bound what can reach the page. */
        private const val MAX_CHARS = 2_000

        /** Longer than any realistic utterance, short enough to bound a leaked session. */
        private const val MAX_MS = 60_000L
    }
}
