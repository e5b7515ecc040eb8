package app.seltarex.panel

/** What [NotificationFilter] reads of one posted notification. */
data class NotificationInfo(
    val pkg: String,
    val title: String,
    val text: String,
    val category: String?,
    val groupSummary: Boolean,
    val ongoing: Boolean,
    /** Posted with the call style, and as an incoming call. */
    val callStyle: Boolean,
    val callStyleIncoming: Boolean,
    /** Has an action that answers a call. */
    val hasAnswerAction: Boolean,
)
