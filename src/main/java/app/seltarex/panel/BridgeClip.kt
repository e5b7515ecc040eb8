package app.seltarex.panel

/**
 * Clipboard-bridge payload logic: size gating, JSON escaping/parsing, and the map from an
 * HTTP status to an outcome.
 */
object BridgeClip {

    const val CONFIRM_DELAY_MS = 500L

    /** Largest clip sent, counted in UTF-8 bytes. */
    const val MAX_BYTES = 64 * 1024

    /** What a just-sent preview may show before the remainder is summarised, not displayed. */
    const val PREVIEW_CHARS = 600

    /** Deepest JSON nesting [Json] will accept, so hostile input cannot overflow the stack. */
    private const val MAX_DEPTH = 64

    /** What [skipReason] decides. */
    enum class Skip { NOTHING, TOO_LARGE }

    /**
     * Whether to send this clip and, if not, why. Clips the OS marks [sensitive] are never sent.
     *
     * Size counts UTF-8 *bytes*, not characters.
     */
    fun skipReason(text: String?, sensitive: Boolean): Skip? = when {
        // Blank or sensitive clips are checked before size, so a sensitive clip always reports
        // NOTHING, never TOO_LARGE.
        text.isNullOrBlank() || sensitive -> Skip.NOTHING
        // Non-ASCII text counts more than its length: 40,000 two-byte characters are 80,000 bytes,
        // which is over the 65,536 limit.
        text.toByteArray(Charsets.UTF_8).size > MAX_BYTES -> Skip.TOO_LARGE
        else -> null
    }

    fun shouldSend(text: String?, sensitive: Boolean): Boolean = skipReason(text, sensitive) == null

    /** Pull the text out of a `clipboard` event; other events are ignored. */
    fun parseEvent(event: String, data: String): String? {
        if (event != "clipboard") return null
        val obj = Json(data).parseObject() ?: return null
        return (obj["text"] as? String)?.takeIf { it.isNotEmpty() }
    }

    /** Serialize the POST body. */
    fun requestBody(text: String): String =
        buildString(text.length + 12) {
            append("{\"text\":\"")
            escapeInto(text)
            append("\"}")
        }

    /** Largest notification body sent; a body over this is rebuilt without its icon. */
    const val MAX_NOTIFICATION_BYTES: Int = 64 * 1024

    /**
     * The notification body. [iconBase64] is sent only when it fits: when the body is over
     * [MAX_NOTIFICATION_BYTES] it is rebuilt without the icon.
     */
    fun notificationBody(
        key: String, app: String, pkg: String, title: String, text: String,
        category: String, time: Long, iconBase64: String? = null,
    ): String {
        val body = notificationJson(key, app, pkg, title, text, category, time, iconBase64)
        if (iconBase64 == null) return body
        // If the body with the icon is too large, the icon-less body is returned whatever its own
        // size.
        return if (body.toByteArray(Charsets.UTF_8).size <= MAX_NOTIFICATION_BYTES) body
               else notificationJson(key, app, pkg, title, text, category, time, null)
    }

    /** The raw JSON for a notification; callers use [notificationBody]. */
    private fun notificationJson(
        key: String, app: String, pkg: String, title: String, text: String,
        category: String, time: Long, iconBase64: String?,
    ): String = buildString(120 + title.length + text.length + (iconBase64?.length ?: 0)) {
        append('{')
        field("key", key)
        field("app", app)
        field("package", pkg)
        field("title", title)
        field("text", text)
        field("category", category)
        // The base64 icon is appended without escaping, because the base64 alphabet has no
        // characters JSON must escape.
        if (iconBase64 != null) { append("\"icon\":\""); append(iconBase64); append("\",") }
        // time comes last, so each field's trailing comma is always followed by another member.
        append("\"time\":").append(time)   // a number, not a string
        append('}')
    }

    private fun StringBuilder.field(name: String, value: String) {
        append('"').append(name).append("\":\"")
        escapeInto(value)
        append("\",")
    }

    /** Decode a JSON payload into its object members, or null for malformed or non-object input. */
    fun parseObject(json: String): Map<String, Any?>? = Json(json).parseObject()

    private fun StringBuilder.escapeInto(text: String) {
        for (ch in text) when {
            ch == '"' -> append("\\\"")
            ch == '\\' -> append("\\\\")
            ch == '\n' -> append("\\n")
            ch == '\r' -> append("\\r")
            ch == '\t' -> append("\\t")
            ch.code < 0x20 -> append("\\u").append(ch.code.toString(16).padStart(4, '0'))
            else -> append(ch)
        }
    }

    // -- Outcomes ------------------------------------------------------------------------

    fun stateAfterFailure(code: Int?): ClipboardState = when (code) {
        401 -> ClipboardState.PAIR_AGAIN
        403 -> ClipboardState.MAC_OFF
        404, 501 -> ClipboardState.UNSUPPORTED
        else -> ClipboardState.WAITING
    }

    /** What to do with the sync stream when the switch changes. */
    enum class SyncAction { START, CLEAN_UP, NOTHING }

    /**
     * Switching on always gives START, even if the stream is already live. CLEAN_UP happens only
     * when it was live.
     */
    fun syncAction(switchOn: Boolean, wasLive: Boolean): SyncAction = when {
        switchOn -> SyncAction.START
        wasLive -> SyncAction.CLEAN_UP
        else -> SyncAction.NOTHING
    }

    fun restartOnResume(hasStream: Boolean, state: ClipboardState): Boolean =
        !hasStream || state == ClipboardState.WAITING

    /**
     * 504 gives UNKNOWN rather than UNREACHABLE. Every unlisted code, including other 2xx, gives
     * UNREACHABLE.
     */
    fun resultFor(code: Int): SendResult = when (code) {
        200 -> SendResult.OK
        403 -> SendResult.OFF
        401 -> SendResult.PAIR_AGAIN
        413 -> SendResult.TOO_LARGE
        504 -> SendResult.UNKNOWN
        else -> SendResult.UNREACHABLE
    }

    fun preview(text: String, max: Int = PREVIEW_CHARS): Preview {
        val flat = tidy(text)
        if (flat.length <= max) return Preview(flat, 0, 0)
        // Cutting between a surrogate pair would leave half a character, so the cut moves back
        // one.
        val end = if (max > 0 && Character.isHighSurrogate(flat[max - 1]) && Character.isLowSurrogate(flat[max])) max - 1 else max
        val shown = flat.substring(0, end).trimEnd()
        val rest = flat.substring(end)
        // With max 600 and 700 tidied chars, the first 600 (trimmed) are shown plus an ellipsis,
        // moreChars is 100, and moreLines counts the non-blank lines in those 100.
        return Preview(shown + "\u2026", rest.length, rest.lineSequence().count { it.isNotBlank() })
    }

    /**
     * Collapses each run of whitespace to one newline (if it held a line break) or one space,
     * drops leading and trailing whitespace, and removes format characters.
     */
    private fun tidy(text: String): String {
        val out = StringBuilder(minOf(text.length, 4096))
        var i = 0
        var newline = false
        var space = false
        while (i < text.length) {
            val cp = text.codePointAt(i)
            i += Character.charCount(cp)
            when {
                // When a run mixes spaces and a line break, the newline wins.
                cp == 0x0A || cp == 0x0D || cp == 0x2028 || cp == 0x2029 || cp == 0x85 -> newline = true
                Character.isWhitespace(cp) || Character.isSpaceChar(cp) || cp in blankLookalikes -> space = true
                Character.getType(cp) == Character.FORMAT.toInt() -> {}
                else -> {
                    // A separator is written only before a visible character and never first, so
                    // leading and trailing whitespace vanish: "  a \n\t b  " becomes "a\nb".
                    if (out.isNotEmpty()) {
                        if (newline) out.append('\n') else if (space) out.append(' ')
                    }
                    out.appendCodePoint(cp)
                    newline = false
                    space = false
                }
            }
        }
        return out.toString()
    }

    /** Code points that render blank but are not classified as whitespace. */
    private val blankLookalikes: Set<Int> = setOf(0x115F, 0x1160, 0x3164, 0xFFA0, 0x2800)

    class Preview(val shown: String, val moreChars: Int, val moreLines: Int)

    /** Reads `config.bridge.notifications` from a reply; null when the reply or its config is missing. */
    fun notificationsOn(replyJson: String): Boolean? {
        val obj = Json(replyJson).parseObject() ?: return null
        val config = obj["config"] as? Map<*, *> ?: return null
        // A missing config gives null (unknown). A config without bridge gives false.
        val bridge = config["bridge"] as? Map<*, *> ?: return false
        // Only JSON true counts. The string "true" gives false.
        return bridge["notifications"] == true
    }

    /** Shortens [text] to at most [max] chars, ending in an ellipsis, without splitting a surrogate pair. */
    fun cut(text: String, max: Int): String {
        if (max <= 0) return ""
        if (text.length <= max) return text
        // One char is kept for the ellipsis: "abcdef" with max 4 becomes "abc…". If the last kept
        // char is a high surrogate, it is dropped too.
        val end = if (max - 1 > 0 && Character.isHighSurrogate(text[max - 2])) max - 2 else max - 1
        return text.substring(0, end) + "\u2026"
    }

    fun canFallBackFromUsb(code: Int): Boolean = code == 403 || code == 404 || code == 405 || code == 501

    // -- Minimal JSON --------------------------------------------------------------------

    /** Just enough JSON to read a small object. Returns null for anything malformed.
     *  It recurses per nesting level, so it refuses to nest beyond [MAX_DEPTH]. */
    private class Json(private val s: String) {
        private var i = 0
        private var depth = 0

        /**
         * Anything after the closing brace, apart from whitespace, makes the result null.
         */
        fun parseObject(): Map<String, Any?>? = try {
            ws(); val v = obj(); ws()
            if (i == s.length) v else null
        } catch (e: IllegalArgumentException) { null }

        private fun fail(): Nothing = throw IllegalArgumentException()

        private fun peek(): Char = if (i < s.length) s[i] else fail()
        private fun next(): Char = peek().also { i++ }
        private fun expect(c: Char) { if (next() != c) fail() }
        private fun ws() { while (i < s.length && s[i] in " \t\r\n") i++ }

        private fun obj(): Map<String, Any?> {
            // Objects and arrays share one depth counter.
            if (++depth > MAX_DEPTH) fail()
            expect('{'); ws()
            val out = HashMap<String, Any?>()
            if (peek() == '}') { i++ } else while (true) {
                ws(); val k = string(); ws(); expect(':'); ws()
                out[k] = value(); ws()
                // A trailing comma fails, because string() then expects a quote but finds the
                // closing brace.
                when (next()) { ',' -> {} '}' -> break; else -> fail() }
            }
            depth--
            return out
        }

        /**
         * Any other first character goes to number(), which fails because an empty or invalid run
         * is not a double.
         */
        private fun value(): Any? = when (peek()) {
            '{' -> obj()
            '[' -> arr()
            '"' -> string()
            't' -> literal("true", true)
            'f' -> literal("false", false)
            'n' -> literal("null", null)
            else -> number()
        }

        private fun arr(): List<Any?> {
            if (++depth > MAX_DEPTH) fail()
            expect('['); ws()
            val out = mutableListOf<Any?>()
            if (peek() == ']') { i++ } else while (true) {
                ws(); out.add(value()); ws()
                when (next()) { ',' -> {} ']' -> break; else -> fail() }
            }
            depth--
            return out
        }

        private fun literal(word: String, value: Any?): Any? {
            if (!s.startsWith(word, i)) fail(); i += word.length; return value
        }

        private fun number(): Double {
            val start = i
            while (i < s.length && s[i] in "+-.eE0123456789") i++
            return s.substring(start, i).toDoubleOrNull() ?: fail()
        }

        private fun string(): String {
            expect('"')
            val out = StringBuilder()
            while (true) when (val c = next()) {
                '"' -> return out.toString()
                '\\' -> when (val e = next()) {
                    '"', '\\', '/' -> out.append(e)
                    'n' -> out.append('\n'); 'r' -> out.append('\r')
                    't' -> out.append('\t'); 'b' -> out.append('\b')
                    'f' -> out.append('\u000C')
                    'u' -> {
                        if (i + 4 > s.length) fail()
                        val cp = s.substring(i, i + 4).toIntOrNull(16) ?: fail()
                        out.append(cp.toChar()); i += 4
                    }
                    else -> fail()
                }
                else -> { if (c.code < 0x20) fail(); out.append(c) }
            }
        }
    }
}
