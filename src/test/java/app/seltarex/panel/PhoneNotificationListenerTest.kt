/*
 * Posts notifications to PhoneNotificationListener and checks what a StandIn agent receives and
 * records. setUp enables mirroring, allows only CHAT and installs it under the label "Chat" with
 * an icon. `until` waits for BridgePrefs.notificationOutcome by polling the clock, without running
 * the main looper. `received` reads the notifications the agent holds through /api/state over an
 * AgentLink. The tests cover filtering, keeping a notification while the computer is away,
 * dropping it when the computer changes, the computer turning notifications off, and calls.
 */
package app.seltarex.panel

import android.Manifest
import android.app.Notification
import android.app.PendingIntent
import android.app.Person
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.database.MatrixCursor
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Process
import android.provider.ContactsContract
import android.service.notification.StatusBarNotification
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PhoneNotificationListenerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val service = Robolectric.setupService(PhoneNotificationListener::class.java)
    private var id = 0

    @Before fun setUp() {
        // Installs an always-true callback through changeComputer before each test.
        PhoneNotificationListener.changeComputer { true }
        // Starts from NONE, so `until` sees only outcomes from this test.
        BridgePrefs.notificationOutcome = NotificationOutcome.NONE
        BridgePrefs.setNotificationsEnabled(app, true)
        BridgePrefs.setAllowedApps(app, setOf(CHAT))
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = CHAT
            applicationInfo = ApplicationInfo().apply { packageName = CHAT; nonLocalizedLabel = "Chat" }
        })
        shadowOf(app.packageManager).setApplicationIcon(CHAT, ColorDrawable(Color.RED))
    }

    /**
     * Each post gets a fresh id and the text "hi"; `build` can add a group, ongoing or a category.
     */
    private fun post(title: String, pkg: String = CHAT, build: Notification.Builder.() -> Unit = {}) {
        val n = Notification.Builder(app, "c").setContentTitle(title).setContentText("hi").apply(build).build()
        service.onNotificationPosted(StatusBarNotification(pkg, pkg, ++id, null, 0, 0, n, Process.myUserHandle(), null, 1L))
    }

    private fun until(outcome: NotificationOutcome) {
        // Waits up to 15 s, 50 ms at a time, and fails naming the missing outcome.
        val end = System.currentTimeMillis() + 15_000
        while (BridgePrefs.notificationOutcome != outcome) {
            check(System.currentTimeMillis() < end) { "no $outcome" }
            Thread.sleep(50)
        }
    }

    /** What the stand-in received, read over USB. */
    private fun received(): List<JSONObject> = AgentLink(app).run {
        // The stream is read in full before close; `!!` fails the test if no stream comes back.
        val a = JSONObject(stream("/api/state")!!.reply.body.bufferedReader().readText()).getJSONArray("notifications")
        close()
        (0 until a.length()).map { a.getJSONObject(it) }
    }

    @Test fun mirrorsAllowedNotificationsToTheComputer() {
        StandIn().use { agent ->
            agent.installUsbKey(app)
            // Of the four posts only "Hello" is mirrored. "Other" is not an allowed app, and the
            // group summary and the ongoing notification are skipped.
            post("Other", pkg = "com.example.other")
            post("Summary") { setGroup("g").setGroupSummary(true) }
            post("Ongoing") { setOngoing(true) }
            post("Hello")
            agent.await("POST /api/bridge/notification 200 Hello")
            until(NotificationOutcome.OK)
            assertEquals(1, agent.linesWith("/api/bridge/notification").size)
            val n = received().single()
            // `icon` is true because setUp gave CHAT an application icon.
            assertEquals(listOf("Chat", "Hello", "hi", true), listOf(n["app"], n["title"], n["text"], n["icon"]))
        }
        // Computer away: the notification is kept and goes once it is back.
        post("Later")
        // Posted after the agent is closed, so the outcome turns to UNREACHABLE and the
        // notification is kept.
        until(NotificationOutcome.UNREACHABLE)
        // The next agent gets the kept "Later" within 20 s.
        StandIn().use { it.await("notification 200 Later", 20_000) }
        // What was queued for one computer does not reach the next.
        post("Dropped")
        until(NotificationOutcome.UNREACHABLE)
        // Moving to another computer drops the queued "Dropped", so only "After" arrives.
        assertTrue(PhoneNotificationListener.changeComputer { true })
        StandIn().use { agent ->
            post("After")
            agent.await("notification 200 After")
            assertTrue(agent.linesWith("Dropped").isEmpty())
        }
        StandIn("--notifications", "off").use { agent ->
            post("Off")
            // The agent runs with notifications off, so the outcome is MAC_OFF and no notification
            // is accepted.
            until(NotificationOutcome.MAC_OFF)
            assertTrue(agent.linesWith("notification 200").isEmpty())
        }
    }

    /**
     * Answers a phone lookup with a name only when the last path segment is NUMBER; any other
     * number gets an empty cursor.
     */
    class Contacts : ContentProvider() {
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(arrayOf(ContactsContract.PhoneLookup.DISPLAY_NAME))
                .apply { if (uri.lastPathSegment == NUMBER) addRow(arrayOf("Ada Lovelace")) }
        override fun onCreate() = true
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, v: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    @Test fun callsGoOnceUnderTheContactsNameAndMissedCallsAsMissed() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        // Registered under ContactsContract.AUTHORITY, so the listener's contact lookup reaches
        // this provider.
        Robolectric.setupContentProvider(Contacts::class.java, ContactsContract.AUTHORITY)
        StandIn().use { agent ->
            agent.installUsbKey(app)
            val pi = PendingIntent.getActivity(app, 0, Intent(), PendingIntent.FLAG_IMMUTABLE)
            val ring = Notification.Builder(app, "c").setContentTitle(NUMBER).setCategory(Notification.CATEGORY_CALL)
                .setStyle(Notification.CallStyle.forIncomingCall(Person.Builder().setName(NUMBER).build(), pi, pi)).build()
            val call = StatusBarNotification(CHAT, CHAT, 99, null, 0, 0, ring, Process.myUserHandle(), null, 1L)
            service.onNotificationPosted(call)
            // The same incoming call posted twice is sent only once.
            service.onNotificationPosted(call)
            post("Missed call") { setCategory(Notification.CATEGORY_MISSED_CALL) }
            agent.await("notification 200 Missed call")
            // The call goes under the contact's name with category "call", and the missed call
            // keeps its title under category "missed_call".
            assertEquals(listOf("Ada Lovelace call", "Missed call missed_call"), received().map { "${it["title"]} ${it["category"]}" })
        }
    }

    private companion object {
        const val CHAT = "com.example.chat"
        const val NUMBER = "+1 555 0100"
    }
}
