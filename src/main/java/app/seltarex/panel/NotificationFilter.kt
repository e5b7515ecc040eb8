/*
 * Decides for each notification whether it is skipped, sent, or sent as a missed call, reading the
 * allow list, master switch and default dialer afresh on every call. The checks run in a fixed
 * order: own app and group summaries, empty rows, call rows from an in-call UI, the app gate, then
 * the missed-call, call and ongoing rules.
 */
package app.seltarex.panel

class NotificationFilter(
    /** Read per notification, so a changed allow list applies to the next notification. */
    private val allowed: () -> Set<String>,
    private val ownPackage: String,
    private val dialer: () -> String? = { null },
    /** The master switch letting every app through, read live for the same reason [allowed] is. */
    private val allApps: () -> Boolean = { false },
) {

    // Example: a call-style call row from a package in IN_CALL_UIS, with the default dialer in the
    // allow list, returns SEND at the early check even when it is neither incoming nor answerable;
    // if the dialer is not allowed and allApps is off, the in-call UI's own package must be
    // allowed, and then the call rule below applies.
    fun decide(n: NotificationInfo): Decision {
        if (n.pkg == ownPackage || n.groupSummary) return Decision.SKIP
        if (n.title.isBlank() && n.text.isBlank()) return Decision.SKIP

        // A call row from a known in-call UI goes out when every app is allowed or when the default
        // dialer is allowed; otherwise it is gated like any other app below.
        if (n.category == "call" && n.callStyle && n.pkg in IN_CALL_UIS) {
            if (allApps()) return Decision.SEND
            // [dialer] is the default dialer's package, or null.
            if (dialer()?.let { it in allowed() } == true) return Decision.SEND
        }

        // Reached by every row not sent above, including in-call UI rows whose dialer check
        // failed, which are gated by their own package.
        if (!appAllowed(allApps(), allowed(), n.pkg)) return Decision.SKIP

        // A missed call travels as its own kind of notice.
        if (n.category == "missed_call") return Decision.SEND_AS_MISSED_CALL

        // A call row goes out only when it is incoming or can be answered; other ongoing rows are skipped.
        if (n.category == "call") return if (!n.callStyleIncoming && !n.hasAnswerAction) Decision.SKIP else Decision.SEND
        // Comes after the call rules, so an ongoing incoming call row still goes out while other
        // ongoing rows are dropped.
        if (n.ongoing) return Decision.SKIP
        return Decision.SEND
    }

    companion object {
        /** In-call UI packages whose call rows are gated by the default dialer. */
        val IN_CALL_UIS = setOf("com.samsung.android.incallui")
    }
}

/** Whether notifications from [pkg] may be sent. */
internal fun appAllowed(allApps: Boolean, allowed: Set<String>, pkg: String): Boolean =
    allApps || pkg in allowed

/**
 * The package a notification counts as: a row posted by an in-call UI counts as the default dialer's
 * when one is known; everything else keeps its own package.
 */
internal fun gatePackage(defaultDialer: String?, postingPackage: String): String =
    if (postingPackage in NotificationFilter.IN_CALL_UIS && defaultDialer != null) defaultDialer else postingPackage
