/*
 * Prepares free text for logging by capping its length and hiding credentials. sanitize limits the
 * input, turns control characters into spaces, cuts URLs down to scheme and host, and replaces
 * authorization, cookie and secret-like values with <redacted>. It then shortens the result with
 * an ellipsis. A character scan lets short strings with no sensitive markers skip the regexes and
 * come back unchanged. throwableSummary joins the class names and messages of a cause chain with a
 * few stack frames, then runs the whole text through sanitize again. logIfEnabled builds its
 * detail text only when logging is on.
 */
package io.github.rennetor.scopeview

import java.util.Collections
import java.util.IdentityHashMap

internal object LogFormatting {
    const val DEFAULT_MAX_CHARS: Int = 1200
    const val MAX_THROWABLE_CHARS: Int = 2400

    private const val MAX_SANITIZE_INPUT_CHARS = 4096

    // Leave room after redaction while bounding the worst-case formatting work.
    private const val SANITIZE_LOOKAHEAD = 256
    private const val MAX_CAUSES = 3
    private const val MAX_FRAMES_PER_CAUSE = 8
    private const val TRAILING_URL_PUNCTUATION = ".,;:)]}"

    private val urlPattern by lazy { Regex("(?i)\\bhttps?://[^\\s<>\\\"']+") }

    private val authPattern by lazy {
        Regex(
            "(?i)\\b(authorization[\\\"']?\\s*[:=]\\s*)" +
                "[\\\"']?(?:(?:basic|bearer)\\s+)?[^\\s,;]+",
        )
    }

    private val cookiePattern by lazy {
        Regex("(?i)\\b(set-cookie|cookie)[\\\"']?\\s*[:=]\\s*.*")
    }

    private val secretPattern by lazy {
        Regex(
            "(?i)\\b([a-z0-9_-]*[_-])?" +
                "(token|password|passwd|pass|pwd|secret|api[_-]?key|apikey|sig|signature|" +
                "private[_-]?key)[\\\"']?\\s*[:=]\\s*" +
                "(?:\\\"[^\\\"]*\\\"|'[^']*'|[^\\s&,;]+)",
        )
    }

    private val controlPattern by lazy { Regex("[\\r\\n\\t\\u0000-\\u001F\\u007F]+") }

    fun sanitize(value: String, maxChars: Int = DEFAULT_MAX_CHARS): String {
        if (maxChars <= 0) return ""
        // Bounds how much input is processed, with lookahead room over maxChars. For maxChars 1200
        // this is min(1200, 3840) + 256 = 1456; for maxChars 10000 it is 3840 + 256 = 4096.
        val inputLimit = (maxChars.coerceAtMost(MAX_SANITIZE_INPUT_CHARS - SANITIZE_LOOKAHEAD) + SANITIZE_LOOKAHEAD)
            .coerceAtMost(MAX_SANITIZE_INPUT_CHARS)
        // This fast path needs both a fitting length and a scan that finds no control character,
        // no "://" and no sensitive key before ':' or '='.
        if (value.length <= maxChars.coerceAtMost(inputLimit) && !needsSanitizing(value)) return value
        val bounded = value.take(inputLimit)
        // Line breaks are collapsed first, so the cookie pattern's trailing .* redacts everything
        // to the end of the text, not just one line.
        val compact = bounded.replace(controlPattern, " ").trim()
        // URLs are reduced first, which drops their paths and query strings before the key
        // patterns run.
        val redacted = compact
            .replace(urlPattern) { match -> sanitizeUrl(match.value) }
            .replace(authPattern) { match -> "${match.groupValues[1]}<redacted>" }
            .replace(cookiePattern) { match -> "${match.groupValues[1]}=<redacted>" }
            .replace(secretPattern) { match ->
                "${match.groupValues[1]}${match.groupValues[2]}=<redacted>"
            }
        // With maxChars 5 and an 8-character result, the first 4 characters plus "…" are kept,
        // giving exactly 5.
        return if (redacted.length <= maxChars) {
            redacted
        } else if (maxChars == 1) {
            "…"
        } else {
            "${redacted.take(maxChars - 1)}…"
        }
    }

    fun throwableSummary(
        failure: Throwable,
        maxChars: Int = MAX_THROWABLE_CHARS,
        maxCauses: Int = MAX_CAUSES,
        maxFramesPerCause: Int = MAX_FRAMES_PER_CAUSE,
    ): String {
        // Identity-based membership ends the walk when a cause chain loops back to an exception
        // already seen.
        val visited = Collections.newSetFromMap(IdentityHashMap<Throwable, Boolean>())
        val causes = buildList {
            var current: Throwable? = failure
            while (current != null && size < maxCauses && visited.add(current)) {
                add(current)
                current = current.cause
            }
        }
        val builder = StringBuilder()
        // Each message gets a quarter of the per-cause share, capped at 200. With 2400 chars and 3
        // causes this is 2400 / 12 = 200. With 100 chars and 3 causes it is 8.
        val messageBudget = (maxChars / (causes.size.coerceAtLeast(1) * 4)).coerceIn(0, 200)

        causes.forEachIndexed { index, cause ->
            if (index > 0) builder.append(" caused_by=")
            builder.append(cause.javaClass.name)
            cause.message?.takeIf(String::isNotBlank)?.let {
                builder.append(": ").append(sanitize(it, messageBudget))
            }
        }
        // Frames come after all messages. A single frame can push the builder past maxChars, and
        // the final sanitize trims that overshoot.
        causes.forEach { cause ->
            if (builder.length >= maxChars) return@forEach
            cause.stackTrace.take(maxFramesPerCause.coerceAtLeast(0)).forEach { frame ->
                if (builder.length >= maxChars) return@forEach
                builder.append(" at ").append(frame.className).append('.').append(frame.methodName)
                frame.fileName?.let { builder.append('(').append(it).append(':').append(frame.lineNumber).append(')') }
            }
        }
        return sanitize(builder.toString(), maxChars)
    }

    private fun sanitizeUrl(raw: String): String {
        val trimmed = raw.dropLastWhile { it in TRAILING_URL_PUNCTUATION }
        val suffix = raw.drop(trimmed.length)
        val schemeEnd = trimmed.indexOf("://")
        if (schemeEnd < 0) return raw
        val authorityStart = schemeEnd + 3
        val authorityEnd = trimmed.indexOfAny(charArrayOf('/', '?', '#'), authorityStart)
            .let { if (it < 0) trimmed.length else it }
        val authority = trimmed.substring(authorityStart, authorityEnd)
        val host = authority.substringAfterLast('@')
            .let { if (it.startsWith("[")) "${it.substringBefore(']')}]" else it.substringBefore(':') }
        return "${trimmed.substring(0, authorityStart)}$host$suffix"
    }

    /**
     * Returns true for any control character, any "://", or any ':' or '=' preceded by a key
     * ending in a sensitive word.
     */
    private fun needsSanitizing(value: String): Boolean =
        value.indices.any { index ->
            val character = value[index]
            character.code <= 0x1f || character == 0x7f.toChar() ||
                (
                    (character == ':' || character == '=') && run {
                        if (character == ':' && index + 2 < value.length &&
                            value[index + 1] == '/' && value[index + 2] == '/'
                        ) {
                            return@any true
                        }
                        var keyEnd = index
                        // Walks back over spaces and one optional quote, then over key characters.
                        // In `"api_key" : x`, the ':' yields the key api_key.
                        while (keyEnd > 0 && value[keyEnd - 1] == ' ') keyEnd--
                        if (keyEnd > 0 && (value[keyEnd - 1] == '"' || value[keyEnd - 1] == '\'')) keyEnd--
                        var keyStart = keyEnd
                        while (keyStart > 0 && isKeyCharacter(value[keyStart - 1])) keyStart--
                        keyStart != keyEnd && sensitiveKey(value, keyStart, keyEnd)
                    }
                    )
        }

    /**
     * The suffix must be the whole key or follow '_' or '-'. So "db_password" matches but
     * "dbpassword" does not.
     */
    private fun keyEndsWith(value: String, start: Int, end: Int, suffix: String): Boolean {
        val suffixStart = end - suffix.length
        if (suffixStart < start) return false
        if (suffixStart != start && value[suffixStart - 1] != '_' && value[suffixStart - 1] != '-') return false
        return value.regionMatches(suffixStart, suffix, 0, suffix.length, ignoreCase = true)
    }

    /**
     * Switches on the key's last letter so only suffixes ending in that letter are compared.
     */
    private fun sensitiveKey(value: String, start: Int, end: Int): Boolean =
        when (value[end - 1].lowercaseChar()) {
            'd' -> keyEndsWith(value, start, end, "password") ||
                keyEndsWith(value, start, end, "passwd") ||
                keyEndsWith(value, start, end, "pwd")
            'e' -> keyEndsWith(value, start, end, "signature") ||
                keyEndsWith(value, start, end, "cookie")
            'g' -> keyEndsWith(value, start, end, "sig")
            'n' -> keyEndsWith(value, start, end, "token") ||
                keyEndsWith(value, start, end, "authorization")
            'y' -> keyEndsWith(value, start, end, "apikey") ||
                keyEndsWith(value, start, end, "api_key") ||
                keyEndsWith(value, start, end, "api-key") ||
                keyEndsWith(value, start, end, "privatekey") ||
                keyEndsWith(value, start, end, "private_key") ||
                keyEndsWith(value, start, end, "private-key")
            's' -> keyEndsWith(value, start, end, "pass")
            't' -> keyEndsWith(value, start, end, "secret")
            else -> false
        }

    private fun isKeyCharacter(character: Char): Boolean =
        character in 'a'..'z' || character in 'A'..'Z' || character in '0'..'9' ||
            character == '_' || character == '-'
}

/**
 * Because the function is inline, detail is invoked only when enabled is true.
 */
inline fun logIfEnabled(enabled: Boolean, detail: () -> String, emit: (String) -> Unit) {
    if (enabled) emit(detail())
}
