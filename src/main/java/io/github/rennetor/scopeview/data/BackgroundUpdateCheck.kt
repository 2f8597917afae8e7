/*
 * Runs one background update pass and returns null only when no catalog is available at all. The
 * channel comes from the previous catalog, or STABLE when there is none. A fresh catalog fetched
 * for that channel takes the previous catalog's details merged in, and the previous catalog alone
 * is used when the fetch fails. Details are then fetched for the installed packages the catalog
 * lists, and the joined result marks which modules have an update available.
 */
package io.github.rennetor.scopeview.data

import io.github.rennetor.scopeview.domain.InstalledModule
import io.github.rennetor.scopeview.domain.ModuleUpdate
import io.github.rennetor.scopeview.domain.OfficialModuleCatalog
import io.github.rennetor.scopeview.domain.ReleaseChannel
import io.github.rennetor.scopeview.domain.UpdateState

object BackgroundUpdateCheck {

    fun run(
        modules: List<InstalledModule>,
        previous: OfficialModuleCatalog?,
        fetchCatalog: (ReleaseChannel) -> OfficialModuleCatalog?,
        fetchDetails: (OfficialModuleCatalog, List<String>) -> OfficialDetailsRefreshResult,
        join: (OfficialModuleCatalog, Iterable<InstalledModule>) -> Map<String, ModuleUpdate>
    ): BackgroundUpdateResult? {
        val channel = previous?.preferredChannel ?: ReleaseChannel.STABLE
        val fresh = fetchCatalog(channel)
        // Falls back to the previous catalog when the fetch gives null; with neither catalog,
        // nothing further is fetched or joined.
        val catalog = when {
            fresh != null && previous != null -> {
                OfficialCatalogRefresh.mergeOfficialDetails(
                    fresh,
                    previous.entries
                )
            }
            fresh != null -> fresh
            previous != null -> previous
            else -> return null
        }
        val targets = modules.map { it.packageName }.filter(catalog.entries::containsKey)
        val details = fetchDetails(catalog, targets)
        val updates = join(details.catalog, modules)
        val pending = modules.filter { updates[it.packageName]?.state == UpdateState.UPDATE_AVAILABLE }
        return BackgroundUpdateResult(
            catalog = details.catalog,
            pendingModules = pending,
            incomplete = details.failed > 0 || (fresh == null && details.succeeded == 0)
        )
    }
}
