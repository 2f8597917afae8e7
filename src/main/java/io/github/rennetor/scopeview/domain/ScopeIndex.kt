/*
 * Turns flat scope assignment rows into a sorted per-app, per-module view, and filters that view
 * by text. build drops rows with a blank app or module name or an uninstalled module, then groups
 * by app, by module and by user, collapsing the scope flags at each level into true, false or
 * unknown. search works on build's output and keeps the order it is given.
 */
package io.github.rennetor.scopeview.domain

import java.util.TreeMap

object ScopeIndex {
    fun build(
        assignments: Iterable<ScopeAssignment>,
        installedModulePackages: Set<String>,
        appLabels: Map<String, String> = emptyMap(),
        moduleLabels: Map<String, String> = emptyMap(),
    ): List<ScopedApp> {
        return assignments
            .filter {
                it.appPackageName.isNotBlank() &&
                    it.modulePackageName.isNotBlank() &&
                    it.modulePackageName in installedModulePackages
            }
            .groupBy { it.appPackageName }
            .map { (app, rows) ->
                ScopedApp(
                    packageName = app,
                    label = appLabels[app].orEmpty().ifBlank { app },
                    modules = rows.groupBy { it.modulePackageName }.map { (module, moduleRows) ->
                        val usersScopeStates = moduleRows
                            .groupBy { it.userId }
                            .mapValues { (_, userRows) ->
                                when {
                                    // Per user, any row with scope true wins, so rows true and
                                    // null give true; the user is false only when every row is
                                    // explicitly false, otherwise null.
                                    userRows.any { it.scopeEnabled == true } -> true
                                    userRows.all { it.scopeEnabled == false } -> false
                                    else -> null
                                }
                            }
                        ScopedModule(
                            module,
                            moduleLabels[module].orEmpty().ifBlank { module },
                            module in installedModulePackages,
                            moduleRows.any { it.moduleEnabled },
                            when {
                                // Across users, the module is true or false only if every user
                                // agrees; user 0 true and user 10 false, or any null user, gives
                                // null. moduleRows is never empty here, so these checks never run
                                // on an empty collection.
                                usersScopeStates.values.all { it == true } -> true
                                usersScopeStates.values.all { it == false } -> false
                                else -> null
                            },
                            usersScopeStates.keys.sorted(),
                            TreeMap(usersScopeStates),
                            TreeMap(
                                moduleRows.groupBy { it.userId }
                                    .mapValues { (_, userRows) -> userRows.any { it.moduleEnabled } }
                            ),
                        )
                    }.sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.label }),
                )
            }
            .sortedWith(compareBy<ScopedApp, String>(String.CASE_INSENSITIVE_ORDER) { it.label }.thenBy { it.packageName })
    }

    fun search(apps: Iterable<ScopedApp>, query: String): List<ScopedApp> {
        val normalized = query.trim()
        // A blank or whitespace-only query returns every app in its given order.
        if (normalized.isEmpty()) return apps.toList()
        return apps.filter {
            it.label.contains(normalized, ignoreCase = true) ||
                it.packageName.contains(normalized, ignoreCase = true)
        }
    }
}
