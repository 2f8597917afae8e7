/*
 * Sorts app, module and scoped-module lists for display, comparing labels with a locale-aware
 * Collator built once per call. Each public function picks a primary key from the sort field and
 * breaks ties with a secondary key, so that equal primary keys still get a fixed order. Count and
 * priority keys break ties by label, with package name as the last fallback. Before any field
 * comparison, modules places every module whose update state is UPDATE_AVAILABLE ahead of all
 * others, whatever the field or direction. The private compare helpers are shared by all three
 * lists.
 */
package io.github.rennetor.scopeview.domain

import java.text.Collator
import java.util.Locale

object ListSorting {
    fun apps(
        input: Iterable<ScopedApp>,
        sort: AppListSort,
        locale: Locale,
    ): List<ScopedApp> {
        // One collator serves every comparison in this sort. sortedWith is stable, so elements
        // that compare equal keep their input order.
        val collator = Collator.getInstance(locale)
        return input.sortedWith { left, right ->
            when (sort.field) {
                AppListSortField.NAME -> compareName(
                    left.label, left.packageName,
                    right.label, right.packageName,
                    collator,
                    sort.direction,
                )

                AppListSortField.PACKAGE -> comparePackage(
                    left.packageName, right.packageName,
                    left.label, right.label,
                    collator,
                    sort.direction,
                )

                // Counts follow the chosen direction, but ties always fall back to an ascending
                // name comparison. For example, sorting descending with two apps at 3 modules
                // lists those two from A to Z. takeIf turns a 0 result into null so that the elvis
                // branch runs.
                AppListSortField.MODULE_COUNT -> compareNumber(
                    left.installedModuleCount, right.installedModuleCount,
                    sort.direction,
                ).takeIf { it != 0 }
                    ?: compareName(
                        left.label, left.packageName,
                        right.label, right.packageName,
                        collator,
                        SortDirection.ASCENDING,
                    )

                AppListSortField.ENABLED_MODULE_COUNT -> compareNumber(
                    left.enabledModuleCount, right.enabledModuleCount,
                    sort.direction,
                ).takeIf { it != 0 }
                    ?: compareName(
                        left.label, left.packageName,
                        right.label, right.packageName,
                        collator,
                        SortDirection.ASCENDING,
                    )
            }
        }
    }

    fun modules(
        input: Iterable<InstalledModule>,
        assignments: Iterable<ScopeAssignment>,
        updateStates: Map<String, UpdateState>,
        sort: ModuleListSort,
        locale: Locale,
    ): List<InstalledModule> {
        val collator = Collator.getInstance(locale)
        // Counts distinct app packages per module, so duplicate assignments of the same app count
        // once. For example, assignments (m,a), (m,a) and (m,b) give m → 2. Modules without
        // assignments are absent from the map, which is why the lookups below default to 0.
        val scopeCountByPackage = assignments
            .groupBy { it.modulePackageName }
            .mapValues { (_, moduleAssignments) ->
                moduleAssignments.map { it.appPackageName }.distinct().size
            }
        return input.sortedWith { left, right ->
            // Modules with an available update always come first, whatever the chosen sort.
            val leftUpdateRank = if (updateStates[left.packageName] == UpdateState.UPDATE_AVAILABLE) 0 else 1
            val rightUpdateRank = if (updateStates[right.packageName] == UpdateState.UPDATE_AVAILABLE) 0 else 1
            // Rank 0 sorts before rank 1. Any state other than UPDATE_AVAILABLE, including a
            // missing entry, ranks 1.
            val updateFirst = compareNumber(leftUpdateRank, rightUpdateRank, SortDirection.ASCENDING)
            if (updateFirst != 0) return@sortedWith updateFirst

            when (sort.field) {
                ModuleListSortField.NAME -> compareName(
                    left.label, left.packageName,
                    right.label, right.packageName,
                    collator,
                    sort.direction,
                )

                ModuleListSortField.PACKAGE -> comparePackage(
                    left.packageName, right.packageName,
                    left.label, right.label,
                    collator,
                    sort.direction,
                )

                ModuleListSortField.SCOPE_APP_COUNT -> compareNumber(
                    scopeCountByPackage[left.packageName] ?: 0,
                    scopeCountByPackage[right.packageName] ?: 0,
                    sort.direction,
                ).takeIf { it != 0 }
                    ?: compareName(
                        left.label, left.packageName,
                        right.label, right.packageName,
                        collator,
                        SortDirection.ASCENDING,
                    )

                // The priority order is fixed ascending, and sort.direction only flips the label
                // tiebreak within each priority group.
                ModuleListSortField.UPDATE_PRIORITY -> compareNumber(
                    updatePriority(updateStates[left.packageName]),
                    updatePriority(updateStates[right.packageName]),
                    SortDirection.ASCENDING,
                ).takeIf { it != 0 }
                    ?: compareName(
                        left.label, left.packageName,
                        right.label, right.packageName,
                        collator,
                        sort.direction,
                    )
            }
        }
    }

    fun scopedModules(
        input: Iterable<ScopedModule>,
        sort: ScopedModuleListSort,
        locale: Locale,
    ): List<ScopedModule> {
        val collator = Collator.getInstance(locale)
        return input.sortedWith { left, right ->
            when (sort.field) {
                ScopedModuleSortField.NAME -> compareName(
                    left.label, left.packageName,
                    right.label, right.packageName,
                    collator,
                    sort.direction,
                )

                ScopedModuleSortField.PACKAGE -> comparePackage(
                    left.packageName, right.packageName,
                    left.label, right.label,
                    collator,
                    sort.direction,
                )

                // As with update priority, the ranks stay ascending and only the label tiebreak
                // follows sort.direction.
                ScopedModuleSortField.ENABLED_PRIORITY -> compareNumber(
                    enabledPriority(left),
                    enabledPriority(right),
                    SortDirection.ASCENDING,
                ).takeIf { it != 0 }
                    ?: compareName(
                        left.label, left.packageName,
                        right.label, right.packageName,
                        collator,
                        sort.direction,
                    )
            }
        }
    }

    /**
     * Lower values sort first. A module with no known state (null) ranks with NETWORK_ERROR and
     * RATE_LIMITED, last.
     */
    private fun updatePriority(state: UpdateState?): Int =
        when (state) {
            UpdateState.UPDATE_AVAILABLE -> 0
            UpdateState.CANDIDATE -> 1
            UpdateState.UP_TO_DATE,
            UpdateState.UNLISTED,
            UpdateState.NO_APK -> 2

            UpdateState.NETWORK_ERROR,
            UpdateState.RATE_LIMITED -> 3

            null -> 3
        }

    /**
     * Returns 0 when the module is enabled for this app and 1 when moduleEnabledByUser is not
     * empty. Otherwise it returns 2.
     */
    private fun enabledPriority(module: ScopedModule): Int =
        when {
            module.enabledForApp -> 0
            module.moduleEnabledByUser.isNotEmpty() -> 1
            else -> 2
        }

    /**
     * Labels are compared by the collator in the requested direction. When the collator rates them
     * equal, plain String.compareTo on the package names decides, always ascending.
     */
    private fun compareName(
        leftLabel: String,
        leftPackageName: String,
        rightLabel: String,
        rightPackageName: String,
        collator: Collator,
        direction: SortDirection,
    ): Int {
        val labelComparison = when (direction) {
            SortDirection.ASCENDING -> collator.compare(leftLabel, rightLabel)
            SortDirection.DESCENDING -> collator.compare(rightLabel, leftLabel)
        }
        if (labelComparison != 0) return labelComparison
        return leftPackageName.compareTo(rightPackageName)
    }

    /**
     * Package names use String.compareTo, which orders by UTF-16 code units rather than by locale.
     * Ties fall back to an ascending collator comparison of the labels.
     */
    private fun comparePackage(
        leftPackageName: String,
        rightPackageName: String,
        leftLabel: String,
        rightLabel: String,
        collator: Collator,
        direction: SortDirection,
    ): Int {
        val packageComparison = when (direction) {
            SortDirection.ASCENDING -> leftPackageName.compareTo(rightPackageName)
            SortDirection.DESCENDING -> rightPackageName.compareTo(leftPackageName)
        }
        if (packageComparison != 0) return packageComparison
        return collator.compare(leftLabel, rightLabel)
    }

    /**
     * DESCENDING swaps the arguments instead of negating the result.
     */
    private fun compareNumber(left: Int, right: Int, direction: SortDirection): Int =
        when (direction) {
            SortDirection.ASCENDING -> left.compareTo(right)
            SortDirection.DESCENDING -> right.compareTo(left)
        }

}
