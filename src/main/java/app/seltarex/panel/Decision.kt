package app.seltarex.panel

/** What [NotificationFilter] decides for one notification. */
enum class Decision { SKIP, SEND, SEND_AS_MISSED_CALL }
