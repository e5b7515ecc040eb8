package app.seltarex.panel

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.provider.Telephony
import android.telecom.TelecomManager

/**
 * The panel's persisted bridge preferences, kept in SharedPreferences under "bridge", plus a few
 * in-memory status fields shared between threads.
 */
object BridgePrefs {
    /** The last error to show in the panel, or null. @Volatile: written and read on different threads. */
    @Volatile var lastError: String? = null

    /** The last outcome of handling a notification. @Volatile: written and read on different threads. */
    @Volatile var notificationOutcome: NotificationOutcome = NotificationOutcome.NONE

    /** The clipboard thread's current state. @Volatile: written and read on different threads. */
    @Volatile var clipboardState: ClipboardState = ClipboardState.STOPPED

    /**
     * MODE_PRIVATE keeps the file to this app. Every accessor reopens "bridge" by name, and
     * Android hands back the same cached instance each time within a process.
     */
    private fun prefs(context: Context) = context.getSharedPreferences("bridge", Context.MODE_PRIVATE)

    fun clipboardEnabled(context: Context): Boolean = prefs(context).getBoolean("clipboard", false)
    /**
     * apply() updates memory at once and writes to disk later, so the next read here already sees
     * the new value.
     */
    fun setClipboardEnabled(context: Context, on: Boolean) = prefs(context).edit().putBoolean("clipboard", on).apply()

    fun live(context: Context): Boolean = prefs(context).getBoolean("live", false)
    fun setLive(context: Context, on: Boolean) = prefs(context).edit().putBoolean("live", on).apply()

    /** Mirroring the phone's notifications is opt-in; off by default. */
    fun notificationsEnabled(context: Context): Boolean = prefs(context).getBoolean("notifications", false)
    fun setNotificationsEnabled(context: Context, on: Boolean) {
        val p = prefs(context)
        // A single editor, so the flag and the seeded app list are applied together.
        val e = p.edit().putBoolean("notifications", on)
        // The first time it turns on, start from the default apps; later the user's own choice is kept.
        if (on && "apps" !in p) e.putStringSet("apps", defaultApps(context))
        e.apply()
        // Runs after apply(), so the stored flag already reads as on when the listener is seeded.
        if (on) PhoneNotificationListener.seedCalls()
        // Off: drop what is pending and forget the calls seen so far.
        if (!on) {
            PhoneNotificationListener.clearPending()
            PhoneNotificationListener.forgetCalls()
        }
    }

    /** Controlling the phone's media player is opt-in; off by default. */
    fun phoneMediaEnabled(context: Context): Boolean = prefs(context).getBoolean("phoneMedia", false)
    fun setPhoneMediaEnabled(context: Context, on: Boolean) {
        prefs(context).edit().putBoolean("phoneMedia", on).apply()
        // Storing the flag alone changes nothing; the monitor has to pick it up.
        PhoneMediaMonitor.sync(context)
    }

    /** Whether the user has already been asked about contacts. */
    fun askedContacts(context: Context): Boolean = prefs(context).getBoolean("askedContacts", false)
    /**
     * Only ever set to true; nothing here clears it again.
     */
    fun setAskedContacts(context: Context) {
        prefs(context).edit().putBoolean("askedContacts", true).apply()
    }

    fun allApps(context: Context): Boolean = prefs(context).getBoolean("allApps", false)
    fun setAllApps(context: Context, on: Boolean) = prefs(context).edit().putBoolean("allApps", on).apply()

    /** The package names whose notifications are allowed through. Stored as a fresh copy, never mutated in place. */
    fun allowedApps(context: Context): Set<String> =
        prefs(context).getStringSet("apps", emptySet()) ?: emptySet()
    /**
     * Stores a copy, so later changes to the caller's set never reach the stored value.
     */
    fun setAllowedApps(context: Context, apps: Set<String>) =
        prefs(context).edit().putStringSet("apps", HashSet(apps)).apply()

    /** Default allowed apps: the default dialer and the default SMS app, where they can be resolved. */
    fun defaultApps(context: Context): Set<String> {
        // A set, because the dialer and the SMS app can be the same package and should count once.
        val set = HashSet<String>()
        try {
            // defaultDialerPackage exists only from API 23 (M).
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                (context.getSystemService(Context.TELECOM_SERVICE) as? TelecomManager)
                    ?.defaultDialerPackage?.let { set.add(it) }
            }
        } catch (_: Exception) {
            // No default dialer resolvable — just one less default, never a crash
        }
        // A separate try, so a failed dialer lookup doesn't cost the SMS default, and the reverse.
        try {
            Telephony.Sms.getDefaultSmsPackage(context)?.let { set.add(it) }
        } catch (_: Exception) {
        }
        // May be empty. It is stored anyway, and because "apps" then exists, it is not recomputed
        // on a later enable.
        return set
    }
}
