/*
 * Holds the outcome of a root catalog read. Success carries the cache JSON, which may be null even
 * on success, its modification time, and default channel and repository base URL. Failure carries
 * one Reason.
 */
package io.github.rennetor.scopeview.data

import io.github.rennetor.scopeview.domain.ReleaseChannel

sealed interface RootModuleCatalogResult {
    data class Success(
        val json: String?,
        val modifiedAtMillis: Long,
        val releaseChannel: ReleaseChannel = ReleaseChannel.STABLE,
        val repositoryBaseUrl: String = RepositorySources.BACKUP,
    ) : RootModuleCatalogResult

    data class Failure(val reason: Reason) : RootModuleCatalogResult

    enum class Reason {
        ROOT_UNAVAILABLE,
        ROOT_DENIED,
        TIMEOUT,
        NOT_FOUND,
        READ_FAILED,
        INVALID_RESPONSE,
        TOO_LARGE,
    }
}
