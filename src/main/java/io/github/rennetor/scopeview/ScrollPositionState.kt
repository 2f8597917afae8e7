/*
 * Saves and restores a ScrollView position by anchoring it to a keyed descendant instead of a raw
 * pixel value. capture walks the visible part of the content tree, picks a keyed view and records
 * its key plus the distance of that view, or of a text line in it, from the viewport top. resolve
 * later finds the view with the same key and turns the anchor back into a scrollY. Both use screen
 * coordinates from y, so only differences between positions matter.
 */
package io.github.rennetor.scopeview

import android.view.View
import android.view.ViewGroup
import android.widget.ScrollView
import android.widget.TextView

internal object ScrollPositionState {
    fun capture(scroll: ScrollView, allowResourceIds: Boolean): ScrollPositionAnchor? {
        // At the very top there is nothing to anchor, so callers get null.
        if (scroll.scrollY == 0) return null
        val top = y(scroll)
        val bottom = top + scroll.height
        val visible = mutableListOf<Pair<View, String>>()
        scroll.getChildAt(0)?.let {
            captureVisit(bottom, top, allowResourceIds, visible, it)
        }
        // A laid-out TextView that straddles the viewport top wins, because a single line can be
        // pinned exactly; otherwise the first keyed view in pre-order is used.
        val selected = visible.firstOrNull { (view, _) ->
            view is TextView && view.layout != null &&
                y(view) <= top && y(view) + view.height > top
        } ?: visible.firstOrNull() ?: return null
        val view = selected.first
        val viewTop = y(view)
        if (view !is TextView) return ScrollPositionAnchor(selected.second, viewTop - top)
        val layout = view.layout ?: return ScrollPositionAnchor(selected.second, viewTop - top)
        val line = layout.getLineForVertical(
            (top - viewTop - view.totalPaddingTop).coerceAtLeast(0)
        )
        return ScrollPositionAnchor(
            key = selected.second,
            offset = viewTop + view.totalPaddingTop + layout.getLineTop(line) - top,
            textOffset = layout.getLineStart(line),
        )
    }

    private fun captureVisit(
        bottom: Int,
        top: Int,
        allowResourceIds: Boolean,
        visible: MutableList<Pair<View, String>>,
        view: View,
    ) {
        if (view.visibility != View.VISIBLE || view.width == 0 || view.height == 0) return
        val viewTop = y(view)
        // A view wholly outside the viewport returns here, so its whole subtree is skipped as
        // well.
        if (viewTop >= bottom || viewTop + view.height <= top) return
        // An explicit tag key wins; otherwise, when allowed, a clickable view with an id gets
        // "id:" plus its entry name, and a failed name lookup leaves it unkeyed.
        val key = view.getTag(R.id.scroll_restore_anchor_key) as? String
                ?: if (allowResourceIds && view.isClickable && view.id != View.NO_ID) {
                    view.runCatching { "id:${resources.getResourceEntryName(id)}" }.getOrNull()
                } else {
                    null
                }
        key?.let { visible.add(view to it) }
        if (view is ViewGroup) {
            for (index in 0 until view.childCount) {
                captureVisit(bottom, top, allowResourceIds, visible, view.getChildAt(index))
            }
        }
    }

    fun resolve(scroll: ScrollView, anchor: ScrollPositionAnchor): Int? {
        val root = scroll.getChildAt(0) ?: return null
        val target = findTarget(root, anchor) ?: return null
        // Converts screen position into content position: a target at screen 300 with the
        // ScrollView at screen 50 and scrollY 100 gives 350.
        var targetY = y(target) - y(scroll) + scroll.scrollY
        if (anchor.textOffset >= 0 && target is TextView) {
            // Without a layout the line cannot be placed, so restoring gives up instead of falling
            // back to the view top.
            val layout = target.layout ?: return null
            val line = layout.getLineForOffset(
                anchor.textOffset.coerceIn(0, target.text.length)
            )
            targetY += target.totalPaddingTop + layout.getLineTop(line)
        }
        return (targetY - anchor.offset).coerceAtLeast(0)
    }

    private fun findTarget(view: View, anchor: ScrollPositionAnchor): View? {
        if (view.visibility != View.VISIBLE) return null
        // Tag keys are checked before id names, the first match in pre-order wins, and invisible
        // subtrees are never searched.
        if (view.getTag(R.id.scroll_restore_anchor_key) == anchor.key) return view
        if (anchor.key.startsWith("id:") && view.id != View.NO_ID) {
            val entry = view.runCatching { resources.getResourceEntryName(id) }.getOrNull()
            if (entry == anchor.key.removePrefix("id:")) return view
        }
        if (view is ViewGroup) {
            for (index in 0 until view.childCount) {
                findTarget(view.getChildAt(index), anchor)?.let { return it }
            }
        }
        return null
    }

    private fun y(view: View): Int {
        val location = IntArray(2)
        view.getLocationOnScreen(location)
        return location[1]
    }
}
