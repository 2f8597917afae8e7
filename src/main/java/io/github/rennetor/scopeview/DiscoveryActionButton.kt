/*
 * Subclasses MaterialButton so each click passes through the pane's performance tracker under
 * "discover_action".
 */
package io.github.rennetor.scopeview

import android.content.Context

import com.google.android.material.button.MaterialButton

internal class DiscoveryActionButton(
    private val pane: DiscoveryPane,
    context: Context,
    style: Int
) : MaterialButton(context, null, style) {
    /**
     * The default click handling runs inside action, whose result is returned.
     */
    override fun performClick(): Boolean =
        pane.performance.action("discover_action", this) { super.performClick() }
}
