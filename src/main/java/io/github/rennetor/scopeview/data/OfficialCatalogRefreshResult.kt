package io.github.rennetor.scopeview.data

/**
 * networkFailed tells whether a repository fetch was tried and failed, on either outcome.
 */
sealed interface OfficialCatalogRefreshResult {
    data class Success(val snapshot: OfficialCatalogSnapshot, val networkFailed: Boolean) : OfficialCatalogRefreshResult

    data class Failure(val reason: RootModuleCatalogResult.Reason, val networkFailed: Boolean) : OfficialCatalogRefreshResult
}
