package app.seltarex.panel

/** The last outcome of handling a notification, shown on the bridge screen. */
enum class NotificationOutcome { NONE, OK, MAC_OFF, UNREACHABLE }
