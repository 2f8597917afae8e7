/*
 * Holds the update-check result for one package: a required state plus optional release, asset and
 * failure fields, which default to null, an empty list or the stable channel.
 */
package io.github.rennetor.scopeview.domain

data class ModuleUpdate(
    val packageName: String,
    val state: UpdateState,
    val releaseTag: String? = null,
    val expectedVersionCode: Long? = null,
    val assets: List<ModuleAsset> = emptyList(),
    val problem: ModuleUpdateProblem? = null,
    val httpStatus: Int? = null,
    val detail: String? = null,
    val releaseChannel: ReleaseChannel = ReleaseChannel.STABLE,
    val expectedVersionName: String? = null,
    val releaseNotes: String? = null,
    val customRepository: GitHubRepository? = null
)
