/*
 * Turns sanitized README HTML into a styled Spanned for a TextView. A hand-written scanner first
 * renames a fixed set of block and inline tags to "svx-" names, so HtmlCompat's legacy parser
 * hands them to a custom TagHandler, and folds ol start and li value numbers into those names. The
 * handler keeps stacks of open headings, lists, items and code blocks, and attaches size, font,
 * margin, gap and rule spans as each closing tag arrives. Colors come from the target view's
 * Material theme. After parsing, quote spans are restyled, and the span classes below draw markers
 * and rules on the shared Paint and then restore it.
 */
package io.github.rennetor.scopeview

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.text.Editable
import android.text.Html
import android.text.Layout
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.BackgroundColorSpan
import android.text.style.ForegroundColorSpan
import android.text.style.LeadingMarginSpan
import android.text.style.LineBackgroundSpan
import android.text.style.LineHeightSpan
import android.text.style.QuoteSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.text.style.TypefaceSpan
import android.widget.TextView

import androidx.core.text.HtmlCompat

import com.google.android.material.R as MaterialR
import com.google.android.material.color.MaterialColors

import java.util.ArrayDeque

import org.xml.sax.XMLReader

object ReadmeTypography {
    /**
     * Only these lowercased names are renamed. Every other tag is copied unchanged and left to
     * HtmlCompat's built-in handling.
     */
    private val SUPPORTED_TAGS = setOf(
        "h1", "h2", "h3", "h4", "h5", "h6",
        "ol", "ul", "li",
        "code", "kbd", "pre",
        "hr",
    )

    fun render(target: TextView, sanitizedHtml: String, imageGetter: Html.ImageGetter): Spanned {
        val rewritten = rewriteSupportedTags(sanitizedHtml)
        val foreground = MaterialColors.getColor(
            target,
            MaterialR.attr.colorOnSurfaceVariant,
        )
        val background = MaterialColors.getColor(
            target,
            MaterialR.attr.colorSurfaceVariant,
        )
        val quote = MaterialColors.getColor(
            target,
            MaterialR.attr.colorOutlineVariant,
        )
        // A new handler is built for each call because its stacks and counters hold state for one
        // document only.
        val handler = TypographyTagHandler(target, foreground, background, quote)
        // The parser result is copied into a builder so its spans can be removed and replaced
        // below.
        val rendered = SpannableStringBuilder(
            HtmlCompat.fromHtml(
                "<html><body>$rewritten</body></html>",
                HtmlCompat.FROM_HTML_MODE_LEGACY,
                imageGetter,
                handler,
            ),
        )
        // Each parsed QuoteSpan is replaced, with the same range and flags, by one using the
        // outline-variant color, a 3 dp stripe and a 12 dp gap; at density 2.75 these become 8 px
        // and 33 px. getSpans returns an array, so removing spans while looping over it is
        // allowed.
        rendered.getSpans(0, rendered.length, QuoteSpan::class.java).forEach { span ->
            val start = rendered.getSpanStart(span)
            val end = rendered.getSpanEnd(span)
            val flags = rendered.getSpanFlags(span)
            rendered.removeSpan(span)
            val density = target.resources.displayMetrics.density
            rendered.setSpan(
                QuoteSpan(quote, (3f * density).toInt(), (12f * density).toInt()),
                start,
                end,
                flags,
            )
        }
        return rendered
    }

    // Renames supported tags to "svx-" custom tags so the tag handler receives them,
    // encoding ol start / li value attributes into the tag name.
    private fun rewriteSupportedTags(html: String): String {
        val output = StringBuilder(html.length)
        var index = 0
        var preDepth = 0
        // For each tag name this keeps a stack of the custom names emitted for its opening tags. A
        // closing tag then reuses the exact name of its latest opening, so <ol start="3">…</ol>
        // becomes <svx-ol-start-3>…</svx-ol-start-3> and the parser can pair them.
        val openedCustomTags = mutableMapOf<String, ArrayDeque<String>>()
        while (index < html.length) {
            // Text runs up to the next '<' are copied, with whitespace converted while inside pre.
            if (html[index] != '<') {
                val next = html.indexOf('<', index).takeIf { it >= 0 } ?: html.length
                val text = html.substring(index, next)
                output.append(if (preDepth > 0) preservePreWhitespace(text) else text)
                index = next
                continue
            }
            // A comment is copied verbatim through "-->", or to the end of the input if it is
            // never closed.
            if (html.startsWith("<!--", index)) {
                val end = html.indexOf("-->", index + 4).takeIf { it >= 0 }?.plus(3) ?: html.length
                output.append(html, index, end)
                index = end
                continue
            }
            val tagEnd = findTagEnd(html, index)
            // A '<' with no closing '>' is emitted as a literal character, and scanning resumes
            // after it.
            if (tagEnd < 0) {
                output.append(html[index])
                index += 1
                continue
            }
            val rawTag = html.substring(index, tagEnd)
            val parsed = parseTagName(rawTag)
            // Unparseable or unsupported tags are copied with all their attributes.
            if (parsed == null || parsed.first !in SUPPORTED_TAGS) {
                output.append(rawTag)
                index = tagEnd
                continue
            }
            val tag = parsed.first
            val closing = parsed.second
            // A closing tag with no recorded opening falls back to the plain name, because a
            // closing tag carries no start or value attribute.
            val customTag = if (closing) openedCustomTags[tag]?.pollLast() ?: customName(tag, rawTag)
                else customName(tag, rawTag)
            if (!closing) {
                openedCustomTags.getOrPut(tag) { ArrayDeque() }.addLast(customTag)
            }
            // hr is a void element, so a matching close is emitted at once; the handler acts only
            // on its opening.
            if (tag == "hr" && !closing) {
                output.append('<').append(customTag).append("></").append(customTag).append('>')
            } else {
                // Attributes are dropped here, so only the numbers encoded in the name reach the
                // handler.
                output.append(if (closing) "</" else "<").append(customTag).append('>')
            }
            if (tag == "pre") {
                // Clamped at zero so a stray </pre> cannot leave the counter negative.
                preDepth = (preDepth + if (closing) -1 else 1).coerceAtLeast(0)
            }
            index = tagEnd
        }
        return output.toString()
    }

    // Returns the index just past the closing '>', ignoring any '>' inside quoted attribute values.
    private fun findTagEnd(html: String, start: Int): Int {
        var quote: Char? = null
        for (index in start + 1 until html.length) {
            val char = html[index]
            when {
                // A quote closes only on the same character, so in <a title="it's>"> the
                // apostrophe and the inner '>' are skipped and the tag ends at the last '>'.
                quote != null && char == quote -> quote = null
                quote == null && (char == '"' || char == '\'') -> quote = char
                quote == null && char == '>' -> return index + 1
            }
        }
        return -1
    }

    /**
     * Returns the lowercased name and whether the tag is a closing tag. It skips whitespace after
     * '<' and accepts letters, digits, '-' and ':'. "< / UL >" gives ("ul", true), while
     * "<!DOCTYPE>" gives null because '!' is not a name character.
     */
    private fun parseTagName(rawTag: String): Pair<String, Boolean>? {
        var index = 1
        while (index < rawTag.length && rawTag[index].isWhitespace()) index += 1
        val closing = index < rawTag.length && rawTag[index] == '/'
        if (closing) index += 1
        val start = index
        while (index < rawTag.length && (rawTag[index].isLetterOrDigit() || rawTag[index] == '-' || rawTag[index] == ':')) {
            index += 1
        }
        if (start == index) return null
        return rawTag.substring(start, index).lowercase() to closing
    }

    /**
     * For example, <ol start="5"> maps to svx-ol-start-5, <li value='2'> to svx-li-value-2, and
     * <pre> to svx-pre.
     */
    private fun customName(tag: String, rawTag: String): String {
        return when (tag) {
            "ol" -> "svx-ol" + numberSuffix(rawTag, "start", "-start-")
            "li" -> "svx-li" + numberSuffix(rawTag, "value", "-value-")
            else -> "svx-$tag"
        }
    }

    /**
     * The attribute must begin the tag or follow whitespace, so data-start does not match. The
     * value may be double-quoted, single-quoted or bare digits. Values outside 1..100000, or too
     * large for Int, yield an empty suffix, so start="0" gives plain svx-ol.
     */
    private fun numberSuffix(rawTag: String, attributeName: String, separator: String): String {
        val beforeClose = rawTag.substringBeforeLast('>')
        val value = Regex(
            """(?:^|\s)$attributeName\s*=\s*(?:"(\d+)"|'(\d+)'|(\d+))""",
            RegexOption.IGNORE_CASE,
        ).find(beforeClose)
            ?.groupValues
            ?.drop(1)
            ?.firstOrNull { it.isNotEmpty() }
            ?.toIntOrNull()
            ?: return ""
        return if (value in 1..100_000) "$separator$value" else ""
    }

    /**
     * CRLF is replaced before a lone CR so each CRLF gives one break, not two. Spaces and tabs
     * become non-breaking spaces and newlines become <br>, which keeps the parser from collapsing
     * them.
     */
    private fun preservePreWhitespace(text: String): String {
        return text
            .replace("\r\n", "\n")
            .replace('\r', '\n')
            .replace("\t", "\u00A0\u00A0\u00A0\u00A0")
            .replace(' ', '\u00A0')
            .replace("\n", "<br>")
    }

    /**
     * Receives opening and closing callbacks in document order and pairs them through its stacks.
     * Spans are set only when a closing tag arrives, over offsets recorded at the opening.
     */
    private class TypographyTagHandler(
        private val target: TextView,
        private val codeForeground: Int,
        private val codeBackground: Int,
        private val quoteColor: Int,
    ) : Html.TagHandler {
        /**
         * next is the number the next item takes, and depth is the nesting level when the list
         * opened, counted from 0.
         */
        private data class ListFrame(val ordered: Boolean, val depth: Int, var next: Int, val blockStart: Int)
        /**
         * A nested list or pre can split one li into several segments. start marks where the
         * current segment begins, and markerPending stays true until a segment is spanned, so the
         * marker is drawn at most once.
         */
        private data class ItemSegment(
            val marker: String,
            val depth: Int,
            var start: Int,
            var markerPending: Boolean = true,
        )

        private val lists = ArrayDeque<ListFrame>()
        private val items = ArrayDeque<ItemSegment>()
        /**
         * Stacks of start offsets keyed by heading level or code tag name, so nested tags of the
         * same kind pair correctly.
         */
        private val starts = mutableMapOf<String, ArrayDeque<Int>>()
        private var preformattedDepth = 0

        override fun handleTag(opening: Boolean, tag: String, output: Editable, xmlReader: XMLReader) {
            when {
                // The level is the last digit of the name. The svx-ol prefix also covers names
                // carrying a start number.
                Regex("svx-h[1-6]").matches(tag) -> heading(opening, tag.last().digitToInt(), output)
                tag == "svx-ul" || tag.startsWith("svx-ol") -> list(opening, tag, output)
                tag == "svx-li" || tag.startsWith("svx-li-value-") -> listItem(opening, tag, output)
                tag == "svx-code" || tag == "svx-kbd" || tag == "svx-pre" -> code(opening, tag, output)
                tag == "svx-hr" && opening -> rule(output)
            }
        }

        /**
         * An opening tag starts on a blank line and records its offset. The closing tag applies
         * bold and scale, then adds a rule under h1 and h2.
         */
        private fun heading(opening: Boolean, level: Int, output: Editable) {
            val key = "h$level"
            if (opening) {
                ensureBlankLine(output)
                starts.getOrPut(key) { ArrayDeque() }.addLast(output.length)
                return
            }
            // A closing tag with no matching opening is ignored.
            val start = starts[key]?.pollLast() ?: return
            val end = output.length
            if (end > start) {
                output.setSpan(StyleSpan(Typeface.BOLD), start, end, SPAN_FLAGS)
                output.setSpan(RelativeSizeSpan(headingScale(level)), start, end, SPAN_FLAGS)
            }
            ensureNewline(output)
            // The rule span runs past the trailing newline so the heading's last line reaches
            // headingEnd, which is where HeadingRuleSpan draws.
            if (level <= 2 && end > start) {
                output.setSpan(HeadingRuleSpan(quoteColor, end), start, output.length, SPAN_FLAGS)
            }
            ensureBlankLine(output)
        }

        private fun list(opening: Boolean, tag: String, output: Editable) {
            if (opening) {
                // Spans the enclosing item's text so far before the nested list begins.
                if (items.isNotEmpty()) pauseItem(items.last(), output)
                ensureNewline(output)
                val ordered = tag.startsWith("svx-ol")
                // The start number comes from the -start-N suffix and defaults to 1.
                val start = Regex("-start-(\\d+)$").find(tag)?.groupValues?.get(1)?.toIntOrNull() ?: 1
                lists.addLast(
                    ListFrame(
                        ordered = ordered,
                        depth = lists.size,
                        next = start,
                        blockStart = output.length,
                    ),
                )
                return
            }
            if (lists.isEmpty()) return
            ensureNewline(output)
            val finished = lists.removeLast()
            // After a top-level list closes, a blank line follows. After any list closes, the
            // enclosing item resumes at the current offset without a marker, so its remaining text
            // is indented but gets no second bullet.
            if (finished.depth == 0) ensureBlankLine(output)
            items.lastOrNull()?.let { item ->
                item.start = output.length
                item.markerPending = false
            }
        }

        private fun listItem(opening: Boolean, tag: String, output: Editable) {
            if (opening) {
                ensureNewline(output)
                // An li outside any list uses a throwaway unordered frame at depth 0.
                val list = lists.lastOrNull() ?: ListFrame(false, 0, 1, output.length)
                val numeric = Regex("-value-(\\d+)$").find(tag)?.groupValues?.get(1)?.toIntOrNull()
                // A value number overrides and resets the counter. In an ordered list with start
                // 3, the items read 3. and 4.; an li with value 10 gives 10. and the next item 11.
                val index = (numeric ?: list.next).coerceAtLeast(1)
                list.next = if (list.ordered) index + 1 else list.next + 1
                val marker = if (list.ordered) "$index." else "\u2022"
                items.addLast(ItemSegment(marker = marker, depth = list.depth, start = output.length))
                return
            }
            val item = items.pollLast() ?: return
            // On close, the item is popped and its final segment spanned.
            finishItemSegment(item, output)
            ensureNewline(output)
        }

        /**
         * Spans the text so far and starts a new segment at the current end, with the marker
         * marked as done.
         */
        private fun pauseItem(item: ItemSegment, output: Editable) {
            ensureNewline(output)
            finishItemSegment(item, output)
            item.start = output.length
            item.markerPending = false
        }

        private fun finishItemSegment(item: ItemSegment, output: Editable) {
            val end = output.length
            // An empty segment gets no span.
            if (end <= item.start) return
            ensureNewline(output)
            val finalEnd = output.length
            // Estimates the marker column width. At textSize 42 px and density 2.625, "10." gives
            // 42×3×0.62 + dp(6) = 78.12 + 16 = 94.12 px.
            val markerWidth = target.paint.textSize * item.marker.length * 0.62f +
                dp(6)
            val indent = item.depth * dp(18)
            output.setSpan(
                ReadmeListMarkerSpan(
                    marker = item.marker,
                    itemStart = item.start,
                    drawMarker = item.markerPending,
                    indent = indent,
                    markerWidth = markerWidth,
                    color = codeForeground,
                ),
                item.start,
                finalEnd,
                SPAN_FLAGS,
            )
            // Adds a 4 dp gap under the segment's last line.
            output.setSpan(BlockGapSpan(dp(4), finalEnd), item.start, finalEnd, SPAN_FLAGS)
            item.markerPending = false
        }

        private fun code(opening: Boolean, tag: String, output: Editable) {
            // Opening pre increases the depth, pauses any open item and starts on a blank line.
            // Each tag records its start offset.
            if (opening) {
                if (tag == "svx-pre") {
                    preformattedDepth += 1
                    items.lastOrNull()?.let { pauseItem(it, output) }
                    ensureBlankLine(output)
                }
                starts.getOrPut(tag) { ArrayDeque() }.addLast(output.length)
                return
            }
            val start = starts[tag]?.pollLast() ?: return
            val end = output.length
            if (end > start) {
                output.setSpan(TypefaceSpan("monospace"), start, end, SPAN_FLAGS)
                // The shrink is applied to pre itself and to inline code outside pre only.
                // RelativeSizeSpans multiply, so code inside pre is not shrunk twice.
                if (tag == "svx-pre" || preformattedDepth == 0) {
                    output.setSpan(RelativeSizeSpan(0.85f), start, end, SPAN_FLAGS)
                }
                output.setSpan(ForegroundColorSpan(codeForeground), start, end, SPAN_FLAGS)
                output.setSpan(BackgroundColorSpan(codeBackground), start, end, SPAN_FLAGS)
            }
            if (tag == "svx-pre") {
                preformattedDepth = (preformattedDepth - 1).coerceAtLeast(0)
                ensureNewline(output)
                ensureBlankLine(output)
                // After pre, the enclosing item resumes without a marker.
                items.lastOrNull()?.let { item ->
                    item.start = output.length
                    item.markerPending = false
                }
            }
        }

        /**
         * A blank line comes first. Then a zero-width character and a newline form one line, whose
         * background span draws the rule at its vertical center, and a further newline follows.
         */
        private fun rule(output: Editable) {
            ensureBlankLine(output)
            val start = output.length
            // Zero-width placeholder line that carries the rule span.
            output.append("\u200B\n")
            output.setSpan(HorizontalRuleSpan(quoteColor, dp(1)), start, output.length, SPAN_FLAGS)
            output.append('\n')
        }

        private fun ensureNewline(output: Editable) {
            // Nothing is added to empty output, so the result never starts with an empty line.
            if (output.isNotEmpty() && output.last() != '\n') output.append('\n')
        }

        /**
         * Ensures the output ends in two newlines: "abc" becomes "abc\n\n", "abc\n" gets one more,
         * and output already ending in "\n\n" is left alone.
         */
        private fun ensureBlankLine(output: Editable) {
            if (output.isEmpty()) return
            if (output.length >= 2 && output[output.length - 1] == '\n' && output[output.length - 2] == '\n') return
            ensureNewline(output)
            output.append('\n')
        }

        private fun headingScale(level: Int): Float = when (level) {
            1 -> 1.8f
            2 -> 1.5f
            3 -> 1.25f
            4 -> 1.1f
            5 -> 1.0f
            else -> 0.9f
        }

        /**
         * Rounds dp to the nearest pixel: 18 dp at density 2.625 is 47.25 + 0.5, which gives 47.
         */
        private fun dp(value: Int): Int = (value * target.resources.displayMetrics.density + 0.5f).toInt()
    }

    /**
     * Draws a line across the full line width at the middle of the line's height.
     */
    private class HorizontalRuleSpan(
        private val color: Int,
        private val thickness: Int,
    ) : LineBackgroundSpan {
        override fun drawBackground(
            canvas: Canvas,
            paint: Paint,
            left: Int,
            right: Int,
            top: Int,
            baseline: Int,
            bottom: Int,
            text: CharSequence,
            start: Int,
            end: Int,
            lineNumber: Int,
        ) {
            val y = (top + bottom) / 2f
            drawRule(canvas, paint, left.toFloat(), right.toFloat(), y, color, thickness.toFloat())
        }
    }

    private class HeadingRuleSpan(
        private val color: Int,
        private val headingEnd: Int,
    ) : LineBackgroundSpan {
        override fun drawBackground(
            canvas: Canvas,
            paint: Paint,
            left: Int,
            right: Int,
            top: Int,
            baseline: Int,
            bottom: Int,
            text: CharSequence,
            start: Int,
            end: Int,
            lineNumber: Int,
        ) {
            // Only the line reaching headingEnd is ruled, so a wrapped heading gets one rule under
            // its last line, 1 px above the line bottom.
            if (end < headingEnd) return
            val strokeWidth = 1f
            drawRule(
                canvas = canvas,
                paint = paint,
                left = left.toFloat(),
                right = right.toFloat(),
                y = bottom - strokeWidth,
                color = color,
                strokeWidth = strokeWidth,
            )
        }
    }

    /**
     * chooseHeight runs for each line in the span. Only the line reaching blockEnd gets extra
     * descent and bottom, which adds space after the block.
     */
    private class BlockGapSpan(
        private val gap: Int,
        private val blockEnd: Int,
    ) : LineHeightSpan {
        override fun chooseHeight(
            text: CharSequence,
            start: Int,
            end: Int,
            spanstartv: Int,
            lineHeight: Int,
            fm: Paint.FontMetricsInt,
        ) {
            if (end >= blockEnd) {
                fm.descent += gap
                fm.bottom += gap
            }
        }
    }

    /**
     * Every line of the span gets the same margin, indent plus marker width, so wrapped lines line
     * up with the item text.
     */
    class ReadmeListMarkerSpan(
        internal val marker: String,
        private val itemStart: Int,
        private val drawMarker: Boolean,
        internal val indent: Int,
        private val markerWidth: Float,
        private val color: Int,
    ) : LeadingMarginSpan {
        override fun getLeadingMargin(first: Boolean): Int = indent + markerWidth.toInt()

        override fun drawLeadingMargin(
            canvas: Canvas,
            paint: Paint,
            x: Int,
            dir: Int,
            top: Int,
            baseline: Int,
            bottom: Int,
            text: CharSequence,
            start: Int,
            end: Int,
            first: Boolean,
            layout: Layout,
        ) {
            // Draws only when the marker is pending, on the first line of a paragraph and on the
            // line holding itemStart. The paint is shared, so its color, style and alignment are
            // saved and restored afterwards.
            if (!drawMarker || !first || itemStart !in start until end) return
            val originalColor = paint.color
            val originalStyle = paint.style
            val originalAlignment = paint.textAlign
            paint.color = color
            paint.style = Paint.Style.FILL
            // A bullet is drawn as a circle centered in the marker column, 0.30 textSize above the
            // baseline, with radius 0.12 textSize and at least 1 px.
            if (marker == "\u2022") {
                val centerX = x + dir * (indent + markerWidth / 2f)
                val centerY = baseline - paint.textSize * 0.30f
                val radius = (paint.textSize * 0.12f).coerceAtLeast(1f)
                canvas.drawCircle(centerX, centerY, radius, paint)
            } else {
                val measuredWidth = paint.measureText(marker)
                // Numbers are aligned to the item text's side of the marker width, so "9." and
                // "10." end (right-to-left: start) at the same x.
                val markerX = if (dir > 0) x + indent + markerWidth - measuredWidth
                    else x - indent - markerWidth
                paint.textAlign = Paint.Align.LEFT
                canvas.drawText(marker, markerX, baseline.toFloat(), paint)
            }
            paint.color = originalColor
            paint.style = originalStyle
            paint.textAlign = originalAlignment
        }
    }

    /**
     * Draws a stroked horizontal line and restores the paint's color, style and stroke width.
     */
    private fun drawRule(
        canvas: Canvas,
        paint: Paint,
        left: Float,
        right: Float,
        y: Float,
        color: Int,
        strokeWidth: Float,
    ) {
        val oldColor = paint.color
        val oldStyle = paint.style
        val oldStrokeWidth = paint.strokeWidth
        paint.color = color
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = strokeWidth
        canvas.drawLine(left, y, right, y, paint)
        paint.color = oldColor
        paint.style = oldStyle
        paint.strokeWidth = oldStrokeWidth
    }

    /**
     * Exclusive at both ends, so text appended after a span is set is not absorbed into it. This
     * matters because spans are set while the output keeps growing.
     */
    private const val SPAN_FLAGS = Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
}
