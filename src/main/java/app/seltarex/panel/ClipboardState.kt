package app.seltarex.panel

/** Where the clipboard stream from the computer stands, shown on the bridge screen. */
enum class ClipboardState { RUNNING, STOPPED, WAITING, MAC_OFF, UNSUPPORTED, PAIR_AGAIN }
