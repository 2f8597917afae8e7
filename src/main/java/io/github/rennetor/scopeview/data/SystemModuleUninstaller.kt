/*
 * Builds a system uninstall intent for a package name, rejects blank names, and asks for a result
 * to be returned to the caller.
 */
package io.github.rennetor.scopeview.data

import android.content.Intent
import android.net.Uri

object SystemModuleUninstaller {

    fun intent(packageName: String): Intent {
        require(packageName.isNotBlank())
        return Intent(Intent.ACTION_UNINSTALL_PACKAGE, Uri.fromParts("package", packageName, null))
            .putExtra(Intent.EXTRA_RETURN_RESULT, true)
    }
}
