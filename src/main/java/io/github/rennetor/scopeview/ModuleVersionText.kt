/*
 * Turns an optional installed version into a row's version text.
 */
package io.github.rennetor.scopeview

import android.content.Context
import io.github.rennetor.scopeview.domain.VersionIdentity

internal fun Context.moduleVersionText(version: VersionIdentity?): String =
    if (version == null) {
        getString(R.string.module_not_installed)
    } else {
        // A missing versionName shows as "?", and the version code is still passed through.
        getString(
            R.string.current_version,
            version.versionName ?: "?",
            version.versionCode
        )
    }
