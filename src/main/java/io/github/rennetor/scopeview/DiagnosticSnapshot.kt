/*
 * Turns a DiagnosticCapture, and the ScopeViewState snapshot it carries, into newline-delimited
 * JSON on a Writer the caller supplies. The lines always come in a fixed order: capture, then
 * state, then modules, then scopes. Each line is its own JSONObject serialized with toString and
 * followed by a newline, so no record spans lines. Absent values are written as JSONObject.NULL so
 * their keys stay present, since org.json drops a key that is put with a plain null. Package sets
 * are sorted before writing. The writer is neither flushed nor closed here.
 */
package io.github.rennetor.scopeview

import java.io.Writer
import org.json.JSONArray
import org.json.JSONObject

/**
 * Writes a capture as JSON lines: one "capture" line (page and selections), one "state" line
 * (read statuses and counts), then one "module" line per installed module and one "scope" line
 * per app. Only what the snapshot already holds is written; labels are left out, package names
 * and free text pass through LogFormatting.sanitize.
 */
internal object DiagnosticSnapshot {
    fun writeTo(writer: Writer, capture: DiagnosticCapture) {
        val state = capture.state
        // A null selected app becomes a JSON null rather than a missing key; tab and
        // pendingModuleBindings pass through unsanitized.
        writer.appendLine(
            JSONObject()
                .put("type", "capture")
                .put("capturedAtMillis", capture.capturedAtMillis)
                .put("screen", LogFormatting.sanitize(capture.screen, 80))
                .put("tab", capture.tab)
                .put("selectedAppPackage", capture.selectedAppPackage?.let(::packageText) ?: JSONObject.NULL)
                .put("selectedModulePackages", packages(capture.selectedModulePackages))
                .put("expandedNotesPackages", packages(capture.expandedNotesPackages))
                .put("pendingModuleBindings", capture.pendingModuleBindings)
                .put("updatesDeferred", capture.updatesDeferred)
                .toString(),
        )
        // Enums are written by name, not ordinal, and collections as counts; only the ignored and
        // updating package sets are listed by name. bulkRunning is false both when there is no
        // bulk progress and when it has stopped running. A null apkCacheUsage nulls both byte
        // fields.
        writer.appendLine(
            JSONObject()
                .put("type", "state")
                .put("rootAccess", state.rootAccess.name)
                .put("suMissing", state.suMissing)
                .put("rootConnected", state.rootConnected)
                .put("rootLoading", state.rootLoading)
                .put("rootError", state.rootError?.name ?: JSONObject.NULL)
                .put("scopeReadAtMillis", state.scopeReadAtMillis ?: JSONObject.NULL)
                .put("moduleScanSource", LogFormatting.sanitize(state.moduleScanSource, 80))
                .put("moduleScanning", state.moduleScanning)
                .put("moduleScanFailed", state.moduleScanFailed)
                .put("moduleScanAtMillis", state.moduleScanAtMillis ?: JSONObject.NULL)
                .put("listCacheLoaded", state.listCacheLoaded)
                .put("listCacheAtMillis", state.listCacheAtMillis ?: JSONObject.NULL)
                .put("moduleCatalogReadStatus", state.moduleCatalogReadStatus.name)
                .put("moduleCatalogReadFailure", state.moduleCatalogReadFailure?.name ?: JSONObject.NULL)
                .put("moduleCatalogSource", state.moduleCatalogSource?.let { LogFormatting.sanitize(it, 120) } ?: JSONObject.NULL)
                .put("moduleCatalogChannel", state.moduleCatalogChannel?.name ?: JSONObject.NULL)
                .put("moduleCatalogNetworkFailed", state.moduleCatalogNetworkFailed)
                .put("moduleCatalogDetailFailures", state.moduleCatalogDetailFailures)
                .put("apps", state.apps.size)
                .put("modules", state.modules.size)
                .put("assignments", state.assignments.size)
                .put("updates", state.updates.size)
                .put("customUpdates", state.customUpdates.size)
                .put("ignoredUpdatePackages", packages(state.ignoredUpdatePackages))
                .put("updatingPackages", packages(state.updatingPackages))
                .put("installingPackage", state.installingPackage?.let(::packageText) ?: JSONObject.NULL)
                .put("bulkRunning", state.bulkProgress?.isRunning ?: false)
                .put("apkCacheRemovableBytes", state.apkCacheUsage?.removableBytes ?: JSONObject.NULL)
                .put("apkCacheRetainedBytes", state.apkCacheUsage?.retainedBytes ?: JSONObject.NULL)
                .toString(),
        )
        // Modules come in state.modules order. enabledStates lists each matching scope state as
        // userId:enabled, with "all" for a state without a user id, for example
        // ["0:true","all:false"].
        state.modules.forEach { module ->
            // The custom source's result wins over the official one, as on the updates page.
            val update = state.customUpdates[module.packageName] ?: state.updates[module.packageName]
            // updateState and the other update fields come from whichever result was chosen, so
            // they are all null when neither map has the package. customSource reports only
            // whether the custom map has an entry.
            writer.appendLine(
                JSONObject()
                    .put("type", "module")
                    .put("packageName", packageText(module.packageName))
                    .put("versionName", module.versionName?.let { LogFormatting.sanitize(it, 120) } ?: JSONObject.NULL)
                    .put("versionCode", module.versionCode)
                    .put(
                        "enabledStates",
                        JSONArray(
                            state.scopeModuleStates
                                .filter { it.modulePackageName == module.packageName }
                                .map { "${it.userId ?: "all"}:${it.enabled}" },
                        ),
                    )
                    .put("scopedApps", state.assignments.count { it.modulePackageName == module.packageName })
                    .put("updateState", update?.state?.name ?: JSONObject.NULL)
                    .put("updateProblem", update?.problem?.name ?: JSONObject.NULL)
                    .put("updateVersionCode", update?.expectedVersionCode ?: JSONObject.NULL)
                    .put("updateChannel", update?.releaseChannel?.name ?: JSONObject.NULL)
                    .put("customSource", module.packageName in state.customUpdates)
                    .put("ignored", module.packageName in state.ignoredUpdatePackages)
                    .put("downloadProblem", state.downloadErrors[module.packageName]?.name ?: JSONObject.NULL)
                    .toString(),
            )
        }
        // Apps come in state.apps order; each module entry keeps its own installed and
        // enabledForApp flags and its userIds array.
        state.apps.forEach { app ->
            writer.appendLine(
                JSONObject()
                    .put("type", "scope")
                    .put("appPackageName", packageText(app.packageName))
                    .put(
                        "modules",
                        JSONArray(
                            app.modules.map { module ->
                                JSONObject()
                                    .put("packageName", packageText(module.packageName))
                                    .put("installed", module.installed)
                                    .put("enabledForApp", module.enabledForApp)
                                    .put("userIds", JSONArray(module.userIds))
                            },
                        ),
                    )
                    .toString(),
            )
        }
    }

    /**
     * Package names are capped at 320 characters, the same limit AppLog uses for them.
     */
    private fun packageText(packageName: String): String = LogFormatting.sanitize(packageName, 320)

    /**
     * Sorting makes the output independent of the set's iteration order: {"b","a"} and {"a","b"}
     * both give ["a","b"]; an empty set gives [].
     */
    private fun packages(packageNames: Set<String>): JSONArray = JSONArray(packageNames.sorted().map(::packageText))
}
