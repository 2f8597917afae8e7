/*
 * One app with its modules; both counts are recomputed on each read and include only installed
 * modules.
 */
package io.github.rennetor.scopeview.domain

data class ScopedApp(
    val packageName: String,
    val label: String,
    val modules: List<ScopedModule>,
) {
    val installedModuleCount: Int
        get() = modules.count { it.installed }

    val enabledModuleCount: Int
        get() = modules.count { it.installed && it.enabledForApp }
}
