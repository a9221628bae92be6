/*
 * Turns raw error text into a user-facing message. sanitize drops stack-trace lines, masks URLs,
 * www addresses, IPv4 addresses, dotted host names and named credentials with [secure], and
 * collapses whitespace. fromRaw then returns the caller's fallback when the result is blank, holds
 * any mask or looks technical, so a message passes either whole or not at all.
 */
package com.dalredor.util

/** Keeps raw network/server details out of user-facing messages. */
object SafeUserMessage {
    private val urlPattern = Regex("""(?i)\b(?:https?|wss?|ftp)://[^\s]+""")
    private val wwwPattern = Regex("""(?i)\bwww\.[^\s]+""")
    private val hostPattern = Regex(
        """(?i)\b(?:[a-z0-9-]+\.)+[a-z]{2,}(?::\d{1,5})?(?:/[\w\-./?%&=+#]*)?"""
    )
    private val ipv4Pattern = Regex(
        """\b(?:\d{1,3}\.){3}\d{1,3}(?::\d{1,5})?(?:/[\w\-./?%&=+#]*)?"""
    )
    private val secretPattern = Regex(
        """(?i)(x-fk-session|x-fk-sign|authorization|token)\s*[:=]\s*(?:(?:bearer|basic|digest)\s+)?[^\s,;]+"""
    )
    private val stackLinePattern = Regex(
        "(?m)^\\s*at\\s+[\\w.$]+\\([\\w.]+:\\d+\\)\\s*$"
    )

    /**
     * A null throwable or null message yields the fallback.
     */
    fun fromThrowable(error: Throwable?, fallback: String): String =
        fromRaw(error?.message, fallback)

    fun fromRaw(raw: String?, fallback: String): String {
        val safe = sanitize(raw)
        if (safe.isBlank()) return fallback
        // Any masking rejects the whole message, e.g. one naming a host such as a.b.com.
        if (safe.contains("[secure]")) return fallback
        if (looksTechnical(safe)) return fallback
        return safe
    }

    fun sanitize(raw: String?): String {
        var value = raw?.trim().orEmpty()
        if (value.isEmpty()) return ""
        // Stack lines go first, before host masking rewrites their dotted class and file names.
        value = stackLinePattern.replace(value, "")
        value = urlPattern.replace(value, "[secure]")
        value = wwwPattern.replace(value, "[secure]")
        value = ipv4Pattern.replace(value, "[secure]")
        value = hostPattern.replace(value, "[secure]")
        // Matched case-insensitively, e.g. "Token: abc" becomes "Token=[secure]", and
        // "Authorization: Bearer abc" masks the scheme and its credential together.
        value = secretPattern.replace(value) { match ->
            val name = match.groupValues.getOrNull(1) ?: "secret"
            "$name=[secure]"
        }
        value = value.replace(Regex("""\s+"""), " ").trim()
        return value
    }

    /**
     * Text over 220 characters, or containing any of these substrings in any case, counts as
     * technical, so even a plain phrase with "timeout" falls back.
     */
    private fun looksTechnical(text: String): Boolean {
        val lower = text.lowercase()
        return lower.length > 220 ||
                lower.contains("exception") ||
                lower.contains("unknownhost") ||
                lower.contains("socket") ||
                lower.contains("ssl") ||
                lower.contains("timeout") ||
                lower.contains("retrofit") ||
                lower.contains("okhttp") ||
                lower.contains("java.") ||
                lower.contains("kotlin.")
    }
}
