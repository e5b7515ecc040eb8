package app.seltarex.panel

/**
 * Works out a caller's display name from a notification title, preferring a real name over a number.
 */
object CallerName {
    /** [s] with invisible format characters (Unicode category Cf) removed, trimmed. */
    fun plain(s: String): String {
        val out = StringBuilder()
        // Removes bidi and other format marks, which can wrap numbers in titles.
        for (c in s) if (Character.getType(c) != Character.FORMAT.toInt()) out.append(c)
        return out.toString().trim()
    }

    /**
     * True when [s] reads as a phone number: at least three digits, and otherwise only dial
     * punctuation or whitespace.
     */
    fun isNumberLike(s: String): Boolean {
        val n = plain(s)
        // "911" qualifies and "12" does not. "+1 (555) 010-0199" passes, while "Mom 2" fails on
        // both counts.
        if (n.count { it.isDigit() } < 3) return false
        return n.all { it.isDigit() || it in "+-().#*/" || it.isWhitespace() }
    }

    fun pick(title: String, personName: String?, lookup: (String) -> String?): String {
        // A name-like title is returned exactly as given, neither cleaned nor trimmed.
        if (!isNumberLike(title)) return title
        // A number as title: prefer the person's name, then a lookup of the number, else keep the number.
        if (!personName.isNullOrBlank() && !isNumberLike(personName)) return personName.trim()
        // The lookup receives the cleaned number. A blank result falls back to the original,
        // uncleaned title.
        return lookup(plain(title)).takeUnless { it.isNullOrBlank() } ?: title
    }
}
