/*
 * Turns untrusted README HTML into a reduced markup string and a list of images to load
 * separately. prepare walks the input once from left to right. It copies text between tags as it
 * is and drops comments. It removes blocked and ad-like elements together with their content, and
 * rebuilds each allowed tag with almost no attributes. Tags outside the allowed set are dropped,
 * but their content is kept. parseTag, parseAttributes and findTagEnd form a small tokenizer that
 * both prepare and findElementEnd use. normalizeUrl and decodeEntities clean the link and image
 * addresses. Each image in the output points at a placeholder key that matches one ReadmeImageSpec
 * in the returned list.
 */
package io.github.rennetor.scopeview.domain

import java.net.URI

object ReadmeHtml {
    fun prepare(html: String, baseUrl: String): PreparedReadmeHtml {
        if (html.isBlank()) {
            // Whitespace-only input also gives an empty result with no images.
            return PreparedReadmeHtml(html = "", images = emptyList())
        }

        val images = mutableListOf<ReadmeImageSpec>()
        val output = StringBuilder(html.length)
        // One entry per open <a>: true if it was kept as a link, false if it was turned into a <span>.
        val anchorStack = ArrayDeque<Boolean>()
        var index = 0

        while (index < html.length) {
            // Text up to the next '<' is copied verbatim, without escaping.
            val tagStart = html.indexOf('<', startIndex = index)
            if (tagStart < 0) {
                output.append(html, index, html.length)
                break
            }

            output.append(html, index, tagStart)
            if (html.startsWith("<!--", startIndex = tagStart)) {
                val commentEnd = html.indexOf("-->", startIndex = tagStart + 4)
                // An unterminated comment swallows the rest of the input.
                index = if (commentEnd < 0) html.length else commentEnd + 3
                continue
            }

            val tag = parseTag(html, tagStart)
            if (tag == null) {
                // A '<' that does not open a parsable tag is kept as text, and scanning resumes
                // one character later.
                output.append("&lt;")
                index = tagStart + 1
                continue
            }

            // The index moves past the tag before any branch runs. A tag that matches no branch
            // below is therefore dropped, while the text after it is still copied.
            index = tag.end
            if (!tag.closing && tag.name in BLOCKED_TAGS) {
                // The element is skipped together with its content. If no matching end is found,
                // only the opening tag is skipped and the content is scanned normally. The space
                // keeps the words on either side from running together.
                index = findElementEnd(html, tag) ?: tag.end
                output.append(' ')
                continue
            }
            if (!tag.closing && isAdContainer(tag)) {
                index = findElementEnd(html, tag) ?: tag.end
                output.append(' ')
                continue
            }

            when {
                // insideSafeAnchor is true only when the innermost open <a> was kept as a real
                // link. appendImage uses it to avoid wrapping the image in a second, nested link.
                tag.name == "img" && !tag.closing -> appendImage(
                    output = output,
                    tag = tag,
                    baseUrl = baseUrl,
                    images = images,
                    insideSafeAnchor = anchorStack.lastOrNull() == true
                )
                tag.name == "a" -> {
                    if (!tag.closing) {
                        // Links accept both http and https, while image sources accept only https.
                        val href = tag.attributes["href"]?.let { normalizeUrl(it, baseUrl, allowHttp = true) }
                        if (href == null) output.append("<span>") else output.append("<a href=\"").append(escapeAttribute(href)).append("\">")
                        anchorStack.addLast(href != null)
                    } else if (anchorStack.isNotEmpty()) {
                        output.append(if (anchorStack.removeLast()) "</a>" else "</span>")
                    }
                }
                tag.name in ALLOWED_TAGS -> {
                    if (tag.name in VOID_TAGS) {
                        // Void tags are emitted bare, so "<br/>" and "<hr class=x>" both become
                        // the plain tag.
                        output.append('<').append(tag.name).append('>')
                    } else if (tag.closing) {
                        output.append("</").append(tag.name).append('>')
                    } else {
                        appendSafeTag(output, tag)
                    }
                }
            }
        }

        // Anchors still open at the end of the input are closed, with </a> or </span> as each one
        // was opened.
        while (anchorStack.isNotEmpty()) {
            output.append(if (anchorStack.removeLast()) "</a>" else "</span>")
        }

        return PreparedReadmeHtml(output.toString(), images)
    }

    private val ALLOWED_TAGS = setOf(
        "a", "b", "blockquote", "br", "caption", "code", "del", "details", "div", "em",
        "h1", "h2", "h3", "h4", "h5", "h6", "hr", "i", "img", "ins", "kbd", "li", "ol",
        "p", "pre", "s", "small", "span", "strong", "sub", "summary", "sup", "table",
        "tbody", "td", "tfoot", "th", "thead", "tr", "u", "ul"
    )
    private val VOID_TAGS = setOf("br", "hr", "img")
    private val BLOCKED_TAGS = setOf(
        "script", "style", "noscript", "iframe", "object", "embed", "svg", "math", "template"
    )

    /**
     * end is the index just past the tag's '>'. name is lowercased, and attribute names are
     * lowercased too.
     */
    private data class Tag(
        val name: String,
        val closing: Boolean,
        val selfClosing: Boolean,
        val attributes: Map<String, String>,
        val end: Int
    )

    /**
     * Numeric forms are limited to 8 digits, and "#X" is matched as well as "#x" because of
     * IGNORE_CASE.
     */
    private val entityPattern = Regex("&(#(?:x[0-9a-f]{1,8}|[0-9]{1,8})|amp|quot|apos|lt|gt|nbsp);", RegexOption.IGNORE_CASE)

    /**
     * A keyword counts only when whitespace, '_', '-' or the string edge surrounds it. So class
     * "main-ads" matches, but "download" or "header" does not.
     */
    private val adMarker = Regex(
        "(?:^|[\\s_-])(?:adsbygoogle|adsense|google[_-]?ads?|sponsored|promotion|ads?|advert(?:isement|ising)?|ad[_-]?(?:banner|container|unit|slot|wrapper))(?:$|[\\s_-])",
        RegexOption.IGNORE_CASE
    )

    private fun appendImage(
        output: StringBuilder,
        tag: Tag,
        baseUrl: String,
        images: MutableList<ReadmeImageSpec>,
        insideSafeAnchor: Boolean
    ) {
        // The alt value is decoded here and escaped again on output.
        val label = decodeEntities(tag.attributes["alt"].orEmpty())
        val source = tag.attributes["src"]?.let { normalizeUrl(it, baseUrl, allowHttp = false) }
        // With no usable https source, only the alt text survives.
        if (source == null) {
            if (label.isNotBlank()) output.append(escapeText(label))
            return
        }
        // Vector images are not rendered; only their label is kept.
        if (isVectorImage(source)) {
            if (label.isNotBlank()) {
                // Inside a kept link the label is plain text. Otherwise the label becomes a link
                // to the image source.
                if (insideSafeAnchor) output.append(escapeText(label))
                else output.append("<a href=\"").append(escapeAttribute(source)).append("\">").append(escapeText(label)).append("</a>")
            }
            return
        }

        // The real source is replaced by a placeholder that refers to the collected image spec.
        val marker = "scopeview-image:${images.size}"
        images += ReadmeImageSpec(
            key = marker,
            sourceUrl = source,
            alt = label,
            widthPx = dimension(tag.attributes["width"]),
            heightPx = dimension(tag.attributes["height"])
        )
        // Width and height are not written onto the tag; they travel in the spec only.
        val image = "<img src=\"${marker}\" alt=\"${escapeAttribute(label)}\">"
        if (insideSafeAnchor) output.append(image)
        else output.append("<a href=\"").append(escapeAttribute(source)).append("\">").append(image).append("</a>")
    }

    /**
     * Only numeric attributes are re-emitted, and only when they parse as an Int within range.
     * colspan="3" is kept, while colspan="0" or "abc" is dropped. Every other attribute is
     * discarded.
     */
    private fun appendSafeTag(output: StringBuilder, tag: Tag) {
        output.append('<').append(tag.name)
        when (tag.name) {
            "td", "th" -> listOf("colspan", "rowspan").forEach { name ->
                val value = tag.attributes[name]?.toIntOrNull()
                if (value != null && value in 1..100) output.append(' ').append(name).append("=\"").append(value).append('"')
            }
            "ol" -> tag.attributes["start"]?.toIntOrNull()?.takeIf { it in 1..100_000 }?.let {
                output.append(" start=\"").append(it).append('"')
            }
            "li" -> tag.attributes["value"]?.toIntOrNull()?.takeIf { it in 1..100_000 }?.let {
                output.append(" value=\"").append(it).append('"')
            }
        }
        output.append('>')
    }

    /**
     * Whitespace is allowed after '<' and before '/'. "< /DIV >" parses as closing "div". The
     * result is null when '<' is the last character, when no name follows, or when no closing '>'
     * exists.
     */
    private fun parseTag(source: String, start: Int): Tag? {
        var index = start + 1
        if (index >= source.length) return null
        while (index < source.length && source[index].isWhitespace()) index++
        val closing = source.getOrNull(index) == '/'
        if (closing) index++
        val nameStart = index
        while (index < source.length && (source[index].isLetterOrDigit() || source[index] == ':' || source[index] == '-')) index++
        if (index == nameStart) return null
        val name = source.substring(nameStart, index).lowercase()
        val attributes = if (closing) emptyMap() else parseAttributes(source, index)
        // The tag end is found separately from attribute parsing and always starts again from '<'.
        val end = findTagEnd(source, start) ?: return null
        // The text from the name up to just before '>' decides self-closing. "<br/>" gives "br/",
        // which ends with '/'.
        val raw = source.substring(nameStart, end - 1).trimEnd()
        return Tag(name, closing, raw.endsWith('/'), attributes, end)
    }

    /**
     * A valueless attribute such as "disabled" is not recorded. When a name repeats, the first
     * value wins.
     */
    private fun parseAttributes(source: String, start: Int): Map<String, String> {
        val result = linkedMapOf<String, String>()
        var index = start
        while (index < source.length) {
            while (index < source.length && (source[index].isWhitespace() || source[index] == '/')) index++
            if (index >= source.length || source[index] == '>') break

            val nameStart = index
            while (index < source.length && !source[index].isWhitespace() && source[index] !in "=/>\"") index++
            if (index == nameStart) {
                index++
                continue
            }
            val name = source.substring(nameStart, index).lowercase()
            while (index < source.length && source[index].isWhitespace()) index++
            if (source.getOrNull(index) != '=') continue
            index++
            while (index < source.length && source[index].isWhitespace()) index++
            val value = when (val quote = source.getOrNull(index)) {
                '"', '\'' -> {
                    index++
                    val valueStart = index
                    // An unterminated quote takes everything to the end of the source as the
                    // value.
                    while (index < source.length && source[index] != quote) index++
                    source.substring(valueStart, index).also { if (index < source.length) index++ }
                }
                '>', null -> break
                else -> {
                    val valueStart = index
                    while (index < source.length && !source[index].isWhitespace() && source[index] != '>') index++
                    source.substring(valueStart, index).trimEnd('/')
                }
            }
            if (!result.containsKey(name)) result[name] = decodeEntities(value)
        }
        return result
    }

    /**
     * Returns the index after the first '>' that is outside a quoted value. In <a title="x>y">,
     * the inner '>' is skipped and the final one ends the tag.
     */
    private fun findTagEnd(source: String, start: Int): Int? {
        var index = start + 1
        var quote: Char? = null
        // As in parseAttributes, a quote opens only a value that starts right after '=', so an
        // apostrophe inside an unquoted value does not hide the '>'.
        var afterEquals = false
        while (index < source.length) {
            val character = source[index]
            if (quote != null) {
                if (character == quote) quote = null
            } else if (afterEquals && (character == '"' || character == '\'')) {
                quote = character
            } else if (character == '>') {
                return index + 1
            }
            // Whitespace leaves afterEquals unchanged, so in `= "x"` the quote still opens a
            // value.
            if (!character.isWhitespace()) afterEquals = quote == null && character == '='
            index++
        }
        return null
    }

    /**
     * Returns the index just past the element's matching closing tag, or null when there is none.
     */
    private fun findElementEnd(source: String, first: Tag): Int? {
        if (first.selfClosing || first.name in VOID_TAGS) return first.end
        // Script and style are raw text, so the first closing tag ends them, with no nesting. "</
        // SCRIPT >" also matches.
        if (first.name == "script" || first.name == "style") {
            val closing = Regex("</\\s*${Regex.escape(first.name)}\\s*>", RegexOption.IGNORE_CASE)
            return closing.find(source, startIndex = first.end)?.range?.last?.plus(1)
        }

        // Tracks nesting of elements with the same name until the matching closing tag.
        var depth = 1
        var index = first.end
        while (index < source.length) {
            val start = source.indexOf('<', startIndex = index)
            if (start < 0) return null
            if (source.startsWith("<!--", startIndex = start)) {
                val end = source.indexOf("-->", startIndex = start + 4)
                index = if (end < 0) source.length else end + 3
                continue
            }
            val tag = parseTag(source, start) ?: run {
                index = start + 1
                continue
            }
            index = tag.end
            // Only tags with the same name change the depth. A div inside a div raises the depth
            // to 2, so the inner </div> does not end the outer one.
            if (tag.name != first.name) continue
            if (tag.closing) {
                depth--
                if (depth == 0) return tag.end
            } else if (!tag.selfClosing && tag.name !in VOID_TAGS) {
                depth++
            }
        }
        return null
    }

    private fun isAdContainer(tag: Tag): Boolean {
        // Only these container names are tested, and the five listed attributes are checked
        // against adMarker.
        if (tag.name !in setOf("div", "section", "aside", "ins", "iframe", "span")) return false
        return listOf("class", "id", "data-ad-slot", "data-ad-client", "aria-label")
            .mapNotNull(tag.attributes::get)
            .any(adMarker::containsMatchIn)
    }

    private fun normalizeUrl(raw: String, baseUrl: String, allowHttp: Boolean): String? {
        val decoded = decodeEntities(raw).trim()
        // A space or control character anywhere inside the address rejects it, rather than being
        // encoded.
        if (decoded.isEmpty() || decoded.any { it <= ' ' || it == '\u007F' }) return null
        return runCatching {
            val parsed = URI(decoded)
            // Relative addresses resolve against baseUrl. Base path "/x/README.md" with
            // "./docs/a.png" gives "/x/docs/a.png". A baseUrl that fails to parse makes the result
            // null through runCatching.
            val resolved = if (parsed.isAbsolute) parsed else URI(baseUrl.trim()).resolve(parsed)
            val normalized = resolved.normalize()
            val scheme = normalized.scheme?.lowercase()
            if (scheme != "https" && !(allowHttp && scheme == "http")) return null
            val host = normalized.host
            // Addresses without a host are rejected, and so are addresses with user info.
            if (host.isNullOrBlank() || normalized.userInfo != null) return null
            normalized.toASCIIString()
        }.getOrNull()
    }

    private fun isVectorImage(url: String): Boolean = runCatching {
        val uri = URI(url)
        // The path excludes the query, so "a.svg?x=1" still counts as vector. The named badge host
        // counts too, whatever the path. An unparsable address counts as not vector.
        val path = uri.path.orEmpty().lowercase()
        path.endsWith(".svg") || uri.host.equals("img.shields.io", ignoreCase = true)
    }.getOrDefault(false)

    /**
     * "120px" gives 120. "50%", "0" and anything above 100000 give null.
     */
    private fun dimension(value: String?): Int? = value?.trim()
        ?.removeSuffix("px")
        ?.toIntOrNull()
        ?.takeIf { it in 1..100_000 }

    /**
     * Unknown or malformed entities are left as written. "&#x41;" becomes "A", and "&nbsp;"
     * becomes a plain space.
     */
    private fun decodeEntities(value: String): String = entityPattern.replace(value) { match ->
        val entity = match.groupValues[1]
        when {
            entity.equals("amp", ignoreCase = true) -> "&"
            entity.equals("quot", ignoreCase = true) -> "\""
            entity.equals("apos", ignoreCase = true) -> "'"
            entity.equals("lt", ignoreCase = true) -> "<"
            entity.equals("gt", ignoreCase = true) -> ">"
            entity.equals("nbsp", ignoreCase = true) -> " "
            entity.startsWith("#x", ignoreCase = true) ->
                entity.drop(2).toIntOrNull(16)?.validCodePoint().orEmpty()
            entity.startsWith('#') -> entity.drop(1).toIntOrNull()?.validCodePoint().orEmpty()
            else -> match.value
        }
    }

    /**
     * Surrogates and values beyond the Unicode range become a single space, so "&#xD800;" turns
     * into " ".
     */
    private fun Int.validCodePoint(): String? = if (Character.isValidCodePoint(this) && this !in 0xD800..0xDFFF) {
        String(Character.toChars(this))
    } else {
        " "
    }

    /**
     * '&' is replaced first so the entities added by the later replacements are not escaped twice.
     */
    private fun escapeAttribute(value: String): String = value
        .replace("&", "&amp;")
        .replace("\"", "&quot;")
        .replace("<", "&lt;")
        .replace(">", "&gt;")

    /**
     * The apostrophe is escaped as well, for text that holds single quotes.
     */
    private fun escapeText(value: String): String = escapeAttribute(value).replace("'", "&#39;")

}
