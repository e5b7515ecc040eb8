/*
 * Tests drive MainActivity under Robolectric, with the PanelWebView shadow, through its `Android`
 * bridge, and check what each call changes on the phone and which callbacks reach the page. setUp
 * opens a panel on the controller `c` and reads the bridge key `k` and the bridge `b` from it.
 * stop then closes every panel that was started. A callback to the page is checked by reading
 * PanelWebView.scripts, which holds the evaluated scripts in order. Keyguard dismissals are
 * counted by the Dismissals shadow. Delays and time windows are played out with the main looper's
 * idle and idleFor, so no test waits in real time.
 */
package app.seltarex.panel

import android.Manifest.permission.RECORD_AUDIO
import android.app.Activity
import android.app.ActivityManager
import android.app.KeyguardManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.BatteryManager
import android.os.Bundle
import android.os.Looper
import android.os.Vibrator
import android.provider.Settings
import android.speech.RecognitionService
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import java.time.Duration
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowKeyguardManager
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowSpeechRecognizer

/** Jobs 10-14: the `Android` bridge calls and the callbacks MainActivity sends to the page. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PanelWebView::class, PhoneBridgeTest.Dismissals::class])
class PhoneBridgeTest {
    /** Counts keyguard dismiss requests. */
    @Implements(KeyguardManager::class)
    class Dismissals : ShadowKeyguardManager() {
        /**
         * Only counts the request and never invokes the callback, so the activity is never told
         * whether the dismissal happened.
         */
        @Implementation
        override fun requestDismissKeyguard(activity: Activity, callback: KeyguardManager.KeyguardDismissCallback?) { count++ }
        /**
         * Kept in the companion, so it outlives each shadow instance; setUp sets it back to 0
         * before every test.
         */
        companion object { var count = 0 }
    }

    private val app = RuntimeEnvironment.getApplication()
    private val looper = shadowOf(Looper.getMainLooper())
    /**
     * Built here but not set up; PanelWebView.start calls setup on it and adds it to the list that
     * stopAll closes.
     */
    private val c = Robolectric.buildActivity(MainActivity::class.java)
    /**
     * Read through `c` on each use, so `a` is always the controller's current activity.
     */
    private val a get() = c.get()
    /**
     * Set in setUp; every bridge call below passes `k`, and
     * phoneFactsAnswerWhatThePhoneSaysAndRefuseAWrongKey shows the answers when "x" is passed
     * instead.
     */
    private lateinit var b: MainActivity.Bridge
    private lateinit var k: String
    /**
     * The same list the shadow records into; start clears it, so it holds only this test's
     * scripts, starting with the bootstrap script.
     */
    private val scripts = PanelWebView.scripts

    @Before fun setUp() {
        Dismissals.count = 0
        // Not a first start, so the storage-move preference is already set before the activity is
        // set up.
        val panel = PanelWebView.start(c)
        // Reading `key` fires onPageFinished and takes the key out of the last evaluated script.
        k = panel.key
        b = panel.bridge
    }

    /**
     * Pauses, stops and destroys each started activity, so recognizers and sensor listeners do not
     * carry into the next test.
     */
    @After fun stop() = PanelWebView.stopAll()

    /**
     * A sticky battery broadcast that carries only EXTRA_PLUGGED; 0 means the phone runs on
     * battery, which the standby test uses to unplug.
     */
    private fun battery(plugged: Int) = app.sendStickyBroadcast(
        Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, plugged))
    /**
     * Builds the exact dictation callback script; `text` goes between double quotes as given, so
     * callers pass it already escaped.
     */
    private fun speech(kind: String, text: String, id: Int) =
        "window.onAndroidSpeech && window.onAndroidSpeech(\"$kind\", \"$text\", $id)"
    /**
     * The shadow of the most recently created recognizer; a value held from before a later listen
     * call still refers to the older one.
     */
    private fun recognizer() = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
    /**
     * Registers a recognition service with the package manager, so the phone reports an installed
     * recognizer and canListen has one to find.
     */
    private fun recognizerInstalled() = shadowOf(app.packageManager).addResolveInfoForIntent(
        Intent(RecognitionService.SERVICE_INTERFACE),
        ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = "rec"; name = "rec.Service" } })

    /**
     * The phone is unplugged at t0. At t0+2 s the screen is still held on, and by t0+4 s it is
     * released, which puts the grace between 2 and 4 s. Plugging the phone back in holds the
     * screen again.
     */
    @Test fun standbyReleasesTheScreenAfterTheGraceOffChargeAndHoldsItWhenBack() {
        // Kotlin's infix `and` binds tighter than `!=`, so this tests the FLAG_KEEP_SCREEN_ON bit
        // of the window flags.
        fun held() = a.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0
        battery(BatteryManager.BATTERY_PLUGGED_USB)
        b.setStandby(k, " Power", 1) // grace held to 3 s
        // Lets the standby change and the plugged broadcast settle before the unplug that follows.
        looper.idle()
        battery(0); looper.idle()
        looper.idleFor(Duration.ofSeconds(2)); assertTrue(held())
        looper.idleFor(Duration.ofSeconds(2)); assertFalse(held())
        battery(BatteryManager.BATTERY_PLUGGED_USB); looper.idle()
        assertTrue(held())
    }

    /**
     * An agentWake intent dismisses the keyguard only once standby is on. After a wake, a
     * screen-on broadcast within the window dismisses it again, a screen-off ends the wake, and a
     * screen-on 16 s later no longer counts.
     */
    @Test fun agentWakeDismissesTheKeyguardOnlyWithStandbyOnAndWithinItsWindow() {
        val counts = mutableListOf<Int>()
        // Delivers the agentWake extra to the running activity through newIntent, then records the
        // dismissal count so far.
        fun wake() { c.newIntent(Intent(a, MainActivity::class.java).putExtra("agentWake", true)); looper.idle(); counts += Dismissals.count }
        // Lets `after` seconds pass, sends the screen broadcast and records the count.
        fun screen(action: String, after: Long = 0) {
            looper.idleFor(Duration.ofSeconds(after)); app.sendBroadcast(Intent(action)); looper.idle(); counts += Dismissals.count
        }
        battery(BatteryManager.BATTERY_PLUGGED_USB)
        wake() // standby off
        b.setStandby(k, "power", 30); looper.idle()
        wake(); screen(Intent.ACTION_SCREEN_OFF); screen(Intent.ACTION_SCREEN_ON) // screen off ends the wake
        wake(); screen(Intent.ACTION_SCREEN_ON); screen(Intent.ACTION_SCREEN_ON, 16) // past the 15 s window
        // Step by step: the wake with standby off gives 0. The next wake gives 1, and the screen
        // off and on after it stay at 1. The third wake gives 2, the screen on right after gives
        // 3, and the screen on 16 s later stays at 3.
        assertEquals(listOf(0, 1, 1, 1, 2, 3, 3), counts)
    }

    @Test fun dictationAsksForTheMicrophoneThenSendsTheResultAndCancels() {
        recognizerInstalled()
        assertTrue(b.canListen(k))
        // RECORD_AUDIO is not yet granted, so listen asks for the permission first; its returned
        // id tags every callback for this session.
        val id = b.listen(k, "en-US;x", false); looper.idle()
        assertEquals(Dictation.PERMISSION_REQUEST, shadowOf(a).lastRequestedPermission.requestCode)
        shadowOf(app).grantPermissions(RECORD_AUDIO)
        a.onRequestPermissionsResult(41, arrayOf(RECORD_AUDIO), intArrayOf(PackageManager.PERMISSION_GRANTED))
        // "en-US;x" reaches the recognizer as "en-USx": the semicolon is dropped, and the letters
        // and the hyphen stay.
        assertEquals("en-USx", recognizer().lastRecognizerIntent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
        recognizer().triggerOnResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("say \"hi\"")) })
        // In the Kotlin literal, `\\\"` stands for a backslash and a quote, so the page gets the
        // quotes in the result escaped inside its double-quoted argument.
        assertEquals(speech("final", "say \\\"hi\\\"", id), scripts.last())
        // Permission is already granted now, so this listen starts the recognizer directly with an
        // empty language.
        val next = b.listen(k, "", false); looper.idle()
        b.cancelListening(k, next); looper.idle()
        // Cancelling answers the page with the "cancelled" error under the cancelled session's id.
        assertEquals(speech("error", "cancelled", next), scripts.last())
        assertTrue(recognizer().isDestroyed)
    }

    @Test fun dictationKeepsOnePendingRequestAndOneSession() {
        recognizerInstalled()
        val first = b.listen(k, "", false)
        // The second listen arrives while the first is still waiting for the permission, and it
        // replaces the first.
        val second = b.listen(k, "", false); looper.idle()
        assertEquals(speech("error", "cancelled", first), scripts.last())
        // The denial answers the request that is still waiting, which is the second one, with
        // "permission-blocked".
        a.onRequestPermissionsResult(41, arrayOf(RECORD_AUDIO), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(speech("error", "permission-blocked", second), scripts.last())
        shadowOf(app).grantPermissions(RECORD_AUDIO)
        val third = b.listen(k, "", false); looper.idle()
        val running = recognizer()
        // A new listen while `third` is running cancels it and destroys that recognizer; `running`
        // keeps the old one so it can be checked.
        val fourth = b.listen(k, "", false); looper.idle()
        assertTrue(speech("error", "cancelled", third) in scripts && running.isDestroyed)
        // Pausing the activity cancels the running `fourth` session and destroys its recognizer.
        c.pause(); looper.idle()
        assertTrue(speech("error", "cancelled", fourth) in scripts && recognizer().isDestroyed)
    }

    @Test fun phoneFactsAnswerWhatThePhoneSaysAndRefuseAWrongKey() {
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 50)
            .putExtra(BatteryManager.EXTRA_SCALE, 200).putExtra(BatteryManager.EXTRA_TEMPERATURE, 312)
            .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC))
        // Level 50 on a scale of 200 is reported as 25 percent, and the temperature of 312 is
        // reported in tenths as 31.2. AC charging gives source "ac" and usb null.
        assertEquals("""{"level":25,"plugged":true,"temp":31.2,"source":"ac","usb":null}""", b.battery(k))
        Settings.Global.putInt(app.contentResolver, Settings.Global.ADB_ENABLED, 1)
        Settings.System.putString(app.contentResolver, Settings.System.TIME_12_24, "12")
        shadowOf(a.getSystemService(SensorManager::class.java)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_LIGHT))
        // Reaches MainActivity's private `link` and sets its private `route` to WIFI by
        // reflection, which transport then reports as "wifi".
        val link = MainActivity::class.java.getDeclaredField("link").apply { isAccessible = true }.get(a)
        AgentLink::class.java.getDeclaredField("route").apply { isAccessible = true }.set(link, AgentLink.Route.WIFI)
        // Only a light sensor is added, so proximity is false. TIME_12_24 is "12", so is24Hour is
        // false.
        assertEquals(listOf("""{"light":true,"proximity":false}""", true, false, "1.2.0", "wifi"),
            listOf(b.sensors(k), b.usbDebugging(k), b.is24Hour(k), b.version(k), b.transport(k)))
        // With a wrong key each call gives back its empty answer, but is24Hour answers true.
        assertEquals(listOf("{}", "{}", false, true, "", ""),
            listOf(b.battery("x"), b.sensors("x"), b.usbDebugging("x"), b.is24Hour("x"), b.version("x"), b.transport("x")))
    }

    @Test fun phoneControlsChangeTheWindowVibratorTaskAliasLanguageAndOpenScreens() {
        // openBridge with the wrong key starts nothing, which the final assertNull shows.
        b.openBridge("x"); b.setHomeScreen(k, true)
        val alias = a.packageManager.getComponentEnabledSetting(ComponentName(a, "app.seltarex.panel.HomeAlias"))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, alias)
        // A brightness of 2 is clamped to 1. A brightness of -1 is kept as given, and -1 is the
        // window's value for "no override".
        b.setBrightness(k, 2f); assertEquals(1f, a.window.attributes.screenBrightness, 0f)
        b.setBrightness(k, -1f); assertEquals(-1f, a.window.attributes.screenBrightness, 0f)
        val vibrator = shadowOf(a.getSystemService(Vibrator::class.java))
        b.haptic(k); assertEquals(14L, vibrator.milliseconds)
        // "50, x, 80" becomes the pattern [50, 80]: the part that is not a number is skipped.
        b.buzz(k, "50, x, 80"); assertArrayEquals(longArrayOf(50, 80), vibrator.pattern)
        b.setOrientation(k, "portrait"); assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, a.requestedOrientation)
        // Both "portrait" and "side" map to the sensor-driven orientations, and "side" gives
        // landscape.
        b.setOrientation(k, "side"); assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, a.requestedOrientation)
        val am = a.getSystemService(ActivityManager::class.java)
        b.setPinned(k, true); assertNotEquals(ActivityManager.LOCK_TASK_MODE_NONE, am.lockTaskModeState)
        b.setPinned(k, false); assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, am.lockTaskModeState)
        val prefs = a.getSharedPreferences("panel-ui", 0)
        // "zh-Hant" is stored as "zh-TW". The "en-US;x" that follows leaves the stored value as it
        // is, and "auto" removes the key.
        b.setLanguage(k, "zh-Hant"); b.setLanguage(k, "en-US;x")
        assertEquals("zh-TW", prefs.getString("language", null))
        b.setLanguage(k, "auto"); assertNull(prefs.getString("language", null))
        b.openDeveloperSettings(k); b.openUsbGuide(k); b.openBridge(k)
        val started = shadowOf(a) // latest first; none for the wrong key
        assertEquals(BridgeActivity::class.java.name, started.nextStartedActivity.component?.className)
        assertEquals("https://usb-guide.example/usb/", started.nextStartedActivity.dataString)
        assertEquals(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS, started.nextStartedActivity.action)
        assertNull(started.nextStartedActivity)
    }

    @Test fun volumeKeysTurnPagesAndAreConsumedUntilTurnedOff() {
        // Volume up sends "prev" and volume down sends "next", and the activity consumes both.
        assertTrue(a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)))
        assertTrue(a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)))
        assertTrue(a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN))) // key-up too
        b.setVolumeKeys(k, false)
        assertFalse(a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)))
        // Only two key scripts exist, because the key-up and the key pressed after
        // setVolumeKeys(false) send nothing to the page.
        assertEquals(listOf("prev", "next").map { "window.onAndroidKey && window.onAndroidKey('$it')" },
            scripts.filter { "onAndroidKey(" in it })
    }

    @Test fun sensorsMouseBackAndPauseReachThePage() {
        val sensors = shadowOf(a.getSystemService(SensorManager::class.java))
        val light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT)
        val near = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY).also { shadowOf(it).setMaximumRange(5f) }
        sensors.addSensor(light); sensors.addSensor(near)
        // Pausing tells the page onAppPause(true) and unregisters every sensor listener; resuming
        // sends false and registers the light sensor again.
        c.pause()
        assertEquals("window.onAppPause && window.onAppPause(true)", scripts.last())
        assertFalse(sensors.hasListener(a))
        c.resume()
        assertTrue("window.onAppPause && window.onAppPause(false)" in scripts && sensors.hasListener(a, light))
        // Lets `after` milliseconds pass on the main looper, then delivers one reading to the
        // registered listeners.
        fun read(sensor: Sensor, value: Float, after: Long = 0) {
            looper.idleFor(Duration.ofMillis(after))
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(floatArrayOf(value)).build())
        }
        // Light: first reading, small change too soon, big change, big change too soon, small change after 10 s.
        read(light, 100f, 1000); read(light, 110f); read(light, 200f, 1000); read(light, 400f); read(light, 205f, 11_000)
        // Only a change between near and far is sent. Three readings give two callbacks: near at
        // 0, then far at 5, which is the sensor's maximum range.
        read(near, 0f); read(near, 1f); read(near, 5f)
        // Of the five light readings only 100, 200 and 205 reach the page.
        assertEquals(listOf("'light', 100.0", "'light', 200.0", "'light', 205.0", "'proximity', true", "'proximity', false")
            .map { "window.onAndroidSensor && window.onAndroidSensor($it)" }, scripts.filter { "onAndroidSensor(" in it })

        val tools = mutableListOf<Int>() // the WebView has no size here, so its parent takes the touches
        // Records the tool type of each touch that reaches the content view.
        a.findViewById<View>(android.R.id.content).setOnTouchListener { _, e -> tools += e.getToolType(0); true }
        fun mouse(action: Int, buttons: Int) = a.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1,
            arrayOf(MotionEvent.PointerProperties().apply { toolType = MotionEvent.TOOL_TYPE_MOUSE }),
            arrayOf(MotionEvent.PointerCoords().apply { x = 10f; y = 10f }),
            0, buttons, 1f, 1f, 0, 0, InputDevice.SOURCE_MOUSE, 0))
        mouse(MotionEvent.ACTION_DOWN, MotionEvent.BUTTON_PRIMARY); mouse(MotionEvent.ACTION_UP, 0)
        mouse(MotionEvent.ACTION_DOWN, MotionEvent.BUTTON_SECONDARY)
        // A primary-button mouse press and release arrive as finger touches, and a
        // secondary-button press arrives as a mouse.
        assertEquals(listOf(MotionEvent.TOOL_TYPE_FINGER, MotionEvent.TOOL_TYPE_FINGER, MotionEvent.TOOL_TYPE_MOUSE), tools)

        // Back is handed to the page as onAndroidBack, and the activity does not finish.
        @Suppress("DEPRECATION") a.onBackPressed()
        assertEquals("window.onAndroidBack && window.onAndroidBack()", scripts.last())
        assertFalse(a.isFinishing)
    }
}
