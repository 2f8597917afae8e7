/*
 * Picks out packages with an actionable update: a package qualifies only when it is not ignored
 * and its map entry has state UPDATE_AVAILABLE.
 */
package io.github.rennetor.scopeview.domain

object ModuleUpdateSelection {

    fun isAvailable(
        packageName: String,
        updates: Map<String, ModuleUpdate>,
        ignoredPackages: Set<String>
    ): Boolean = packageName !in ignoredPackages &&
        updates[packageName]?.state == UpdateState.UPDATE_AVAILABLE

    /**
     * The LinkedHashSet keeps the modules' order and drops repeated package names.
     */
    fun availablePackages(
        modules: Iterable<InstalledModule>,
        updates: Map<String, ModuleUpdate>,
        ignoredPackages: Set<String>
    ): Set<String> = modules.asSequence()
        .map { module -> module.packageName }
        .filter { packageName -> isAvailable(packageName, updates, ignoredPackages) }
        .toCollection(linkedSetOf())
}
