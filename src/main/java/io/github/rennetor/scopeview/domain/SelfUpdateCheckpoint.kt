/*
 * Records a pending self-update as a JSON string and settles it later. A checkpoint holds the
 * target and previous versions, plus optional bulk progress. `encode` writes it, and `decode`
 * rebuilds it, rejecting a target that `ReleaseVersionPolicy.isNewer` does not accept over
 * previous. `reconcile` then checks the installed version against the target and closes out every
 * unfinished bulk item in the returned `SelfUpdateReport`.
 */
package io.github.rennetor.scopeview.domain

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

data class SelfUpdateCheckpoint(
    val target: VersionIdentity,
    val previous: VersionIdentity,
    val bulkProgress: BulkUpdateProgress? = null,
) {
    /**
     * When there is no bulk progress, the report's progress is null. Otherwise every item still
     * running or pending ends up in a final state.
     */
    fun reconcile(packageName: String, installed: VersionIdentity): SelfUpdateReport {
        val confirmed = ReleaseVersionPolicy.sameVersion(target, installed)
        return SelfUpdateReport(
            target = target,
            installed = installed,
            confirmed = confirmed,
            bulkProgress =
                // Keeps mode and cancelRequested, replaces the items, clears currentPackageName and
                // marks the run as no longer running.
                bulkProgress?.copy(
                    items = bulkProgress.items.map { item ->
                        when {
                            // This branch is checked first, so the item for `packageName` is
                            // settled even if it is still RUNNING or PENDING. For example, with
                            // items self PENDING, a RUNNING and b SUCCESS, an unconfirmed install
                            // gives self FAILED, a CANCELLED and b SUCCESS.
                            item.packageName == packageName -> item.copy(
                                status = if (confirmed) {
                                    BulkUpdateItemStatus.SUCCESS
                                } else {
                                    BulkUpdateItemStatus.FAILED
                                },
                                reason = if (confirmed) null else "SELF_UPDATE_NOT_CONFIRMED",
                            )
                            item.status in setOf(
                                BulkUpdateItemStatus.RUNNING,
                                BulkUpdateItemStatus.PENDING,
                            ) -> item.copy(status = BulkUpdateItemStatus.CANCELLED, reason = "PROCESS_INTERRUPTED")
                            else -> item
                        }
                    },
                    currentPackageName = null,
                    isRunning = false,
                ),
        )
    }

    /**
     * Only the item list of `bulkProgress` is stored: mode, cancelRequested, currentPackageName
     * and isRunning are dropped. Null names and reasons are written as JSON null, so the keys stay
     * present.
     */
    @Throws(JSONException::class)
    fun encode(): String =
        JSONObject()
            .apply {
                put("targetCode", target.versionCode)
                put("targetName", target.versionName ?: JSONObject.NULL)
                put("previousCode", previous.versionCode)
                put("previousName", previous.versionName ?: JSONObject.NULL)
                bulkProgress?.let { progress ->
                    put(
                        "bulk",
                        JSONArray().apply {
                            progress.items.forEach { item ->
                                put(
                                    JSONObject()
                                        .put("package", item.packageName)
                                        .put("status", item.status.name)
                                        .put("reason", item.reason ?: JSONObject.NULL),
                                )
                            }
                        },
                    )
                }
            }.toString()

    companion object {
        // Throws JSONException for a missing code or a malformed item. Throws
        // IllegalArgumentException when the version check fails or a status name is not a
        // `BulkUpdateItemStatus` constant.
        @Throws(JSONException::class)
        fun decode(json: String): SelfUpdateCheckpoint {
            val root = JSONObject(json)
            val target = VersionIdentity(root.getLong("targetCode"), root.decodeName("targetName"))
            val previous = VersionIdentity(root.getLong("previousCode"), root.decodeName("previousName"))
            require(ReleaseVersionPolicy.isNewer(previous, target))
            // A missing bulk array yields null progress. A present one is always rebuilt with mode
            // REAL, since `encode` does not store the mode.
            val bulk = root.optJSONArray("bulk")?.let { array ->
                BulkUpdateProgress(
                    mode = BulkUpdateMode.REAL,
                    items =
                        List(array.length()) { index ->
                            val item = array.getJSONObject(index)
                            BulkUpdateItemProgress(
                                packageName = item.getString("package"),
                                status = BulkUpdateItemStatus.valueOf(item.getString("status")),
                                reason = item.takeUnless { it.isNull("reason") }?.getString("reason"),
                            )
                        },
                )
            }
            return SelfUpdateCheckpoint(target, previous, bulk)
        }

        // Returns null when the key is absent or holds JSON null, so both forms decode to a
        // missing name.
        private fun JSONObject.decodeName(name: String): String? =
            if (isNull(name)) null else getString(name)
    }
}
