/*
 * Merges the current scope selection with an earlier one, so apps dropped from a module's scope
 * stay listed as unselected. Current rows come first, each marked selected. Earlier rows whose
 * module, app and user key is absent from the current set follow, marked unselected, with their
 * module flag looked up in moduleStates. Both inputs drop rows with blank names or with modules
 * outside the scoped set, and a duplicate key keeps its first row.
 */
package io.github.rennetor.scopeview.domain

object ScopeSelectionHistory {
    fun reconcile(
        previous: List<ScopeAssignment>,
        current: List<ScopeAssignment>,
        moduleStates: List<ScopeModuleState>,
        installedModulePackages: Set<String>,
        installedModulesComplete: Boolean = true,
    ): List<ScopeAssignment> {
        // With an incomplete installed list, any module named in either input counts as scoped, so
        // no row is dropped because of its module alone.
        val scopedModules = if (installedModulesComplete) {
            installedModulePackages
        } else {
            (previous + current).map { it.modulePackageName }.toSet()
        }
        val moduleStatesByPackage = moduleStates.groupBy { it.modulePackageName }
        val reconciledCurrent = LinkedHashMap<Triple<String, String, Int>, ScopeAssignment>()
        current
            .filter {
                it.modulePackageName in scopedModules &&
                    it.modulePackageName.isNotBlank() &&
                    it.appPackageName.isNotBlank()
            }
            .forEach { assignment ->
                val key = assignment.key()
                reconciledCurrent.putIfAbsent(key, assignment.copy(scopeEnabled = true))
            }

        val result = ArrayList<ScopeAssignment>(reconciledCurrent.size + previous.size)
        result += reconciledCurrent.values
        val addedUnselected = HashSet<Triple<String, String, Int>>()
        previous
            .filter {
                it.modulePackageName in scopedModules &&
                    it.modulePackageName.isNotBlank() &&
                    it.appPackageName.isNotBlank()
            }
            .forEach { assignment ->
                val key = assignment.key()
                // addedUnselected keeps only the first earlier row for each key.
                if (key !in reconciledCurrent && addedUnselected.add(key)) {
                    val moduleEnabled = historicalModuleEnabled(
                        moduleStatesByPackage,
                        assignment.modulePackageName,
                        assignment.userId,
                    )
                    result += assignment.copy(
                        moduleEnabled = moduleEnabled,
                        scopeEnabled = false,
                    )
                }
            }
        return result
    }

    private fun historicalModuleEnabled(
        moduleStatesByPackage: Map<String, List<ScopeModuleState>>,
        modulePackageName: String,
        userId: Int,
    ): Boolean {
        val states = moduleStatesByPackage[modulePackageName].orEmpty()
        val matchingUser = states.firstOrNull { state ->
            state.userId != null && state.userId == userId
        }
        // An exact user match is used before the all-users fallback below; with neither state
        // present, the module counts as disabled.
        if (matchingUser != null) return matchingUser.enabled
        // Fall back to a state that applies to all users
        return states.firstOrNull { it.userId == null }?.enabled ?: false
    }

    private fun ScopeAssignment.key(): Triple<String, String, Int> =
        Triple(modulePackageName, appPackageName, userId)
}
