package app.seltarex.panel

/** How a send to the computer ended, from the HTTP status ([BridgeClip.resultFor]). */
enum class SendResult { OK, OFF, TOO_LARGE, UNREACHABLE, UNKNOWN, PAIR_AGAIN }
