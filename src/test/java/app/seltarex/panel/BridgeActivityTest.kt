package app.seltarex.panel

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DEFAULT as DEFAULT
import android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED as ENABLED
import android.os.Looper
import android.telecom.TelecomManager
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import android.widget.TextView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PanelWebView::class])
class BridgeActivityTest {
    @After fun stopPanels() = PanelWebView.stopAll()

    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    private fun shown(v: View) = views(v).filter { it.isShown && it is TextView }.map { (it as TextView).text.toString() }

    @Test
    fun bridgeScreenOpensFromThePanelAndDrivesTheBridge() {
        val panel = PanelWebView.start()
        val main = panel.activity
        for (app in listOf("com.example.chat", "com.example.dialer")) shadowOf(main.packageManager).apply {
            addActivityIfNotPresent(ComponentName(app, "$app.Main"))
            addIntentFilterForActivity(ComponentName(app, "$app.Main"),
                IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
        shadowOf(main.getSystemService(TelecomManager::class.java)).setDefaultDialerPackage("com.example.dialer")
        panel.bridge.openBridge(panel.key)
        shadowOf(Looper.getMainLooper()).idle()
        val opened = shadowOf(main).nextStartedActivity
        assertEquals(BridgeActivity::class.java.name, opened.component?.className)
        val activity = Robolectric.buildActivity(BridgeActivity::class.java, opened).setup().get()
        val root = activity.window.decorView
        fun s(res: Int) = activity.getString(res)
        assertTrue(shown(root).containsAll(listOf(R.string.bridge_title, R.string.bridge_clipboard_switch,
            R.string.bridge_clipboard_help, R.string.bridge_state_off, R.string.bridge_notifications_switch,
            R.string.bridge_notifications_help, R.string.bridge_last_none, R.string.bridge_access_missing,
            R.string.bridge_access_button, R.string.bridge_restricted_help, R.string.bridge_app_info_button,
            R.string.bridge_apps_title, R.string.bridge_media_switch, R.string.bridge_media_help).map(::s)))

        val pm = activity.packageManager
        fun state(name: String) = pm.getComponentEnabledSetting(ComponentName(activity.packageName, name))
        val clipboardPoints = listOf(SendToMacActivity::class.java.name, BridgeBootReceiver::class.java.name,
            SendClipboardTile::class.java.name, "app.seltarex.panel.BridgeTilePreferences")
        val listener = PhoneNotificationListener::class.java.name
        fun flip(res: Int) = views(root).first { it is Switch && it.text == s(res) }.performClick()

        // While open, the screen follows the clipboard service: waiting for the cable's key, then running.
        fun showsInTime(res: Int) = idleUntil(s(res)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); s(res) in shown(root)
        }
        StandIn().use { agent ->
            flip(R.string.bridge_clipboard_switch)
            assertTrue(BridgePrefs.clipboardEnabled(activity))
            assertEquals(listOf(ENABLED, ENABLED, ENABLED, ENABLED), clipboardPoints.map(::state))
            assertTrue(s(R.string.bridge_state_stopped) in shown(root))
            val service = Robolectric.buildService(ClipboardService::class.java,
                shadowOf(activity.application).nextStartedService).create().startCommand(0, 1)
            showsInTime(R.string.bridge_state_waiting)
            agent.installUsbKey(activity)
            showsInTime(R.string.bridge_state_running)
            flip(R.string.bridge_clipboard_switch)
            service.destroy()
        }
        assertEquals(listOf(DEFAULT, DEFAULT, DEFAULT, DEFAULT), clipboardPoints.map(::state))

        // The first turn-on seeds the default dialer, and the apps card shows it allowed.
        flip(R.string.bridge_notifications_switch)
        idleUntil("the dialer's row") {
            views(root).any { it.id == R.id.bridge_app_switch && "dialer" in it.contentDescription && (it as Switch).isChecked }
        }
        assertTrue(BridgePrefs.notificationsEnabled(activity) && BridgePrefs.askedContacts(activity))
        assertEquals(ENABLED, state(listener))
        assertTrue(Manifest.permission.READ_CONTACTS in shadowOf(activity).lastRequestedPermission.requestedPermissions)
        flip(R.string.bridge_notifications_switch)
        assertEquals(DEFAULT, state(listener))
        flip(R.string.bridge_media_switch)
        assertTrue(BridgePrefs.phoneMediaEnabled(activity))
        assertEquals(ENABLED, state(listener))

        // Access granted but the listener not connected yet: the restricted-settings help goes.
        shadowOf(activity.getSystemService(android.app.NotificationManager::class.java))
            .setNotificationListenerAccessGranted(ComponentName(activity, PhoneNotificationListener::class.java), true)
        Robolectric.buildActivity(BridgeActivity::class.java, opened).setup().get().let {
            val lines = shown(it.window.decorView)
            assertTrue(s(R.string.bridge_access_idle) in lines && s(R.string.bridge_restricted_help) !in lines)
        }

        // A toggled app joins the seeded ones.
        views(root).first { it.id == R.id.bridge_app_switch && "chat" in it.contentDescription }.performClick()
        assertEquals(setOf("com.example.dialer", "com.example.chat"), BridgePrefs.allowedApps(activity))
    }
}
