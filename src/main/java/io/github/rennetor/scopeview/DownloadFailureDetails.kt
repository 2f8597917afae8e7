/*
 * Expected and actual package name and version for a failed download, each nullable.
 */
package io.github.rennetor.scopeview

data class DownloadFailureDetails(
    val expectedPackage: String?,
    val actualPackage: String?,
    val expectedVersion: Long?,
    val actualVersion: Long?
)
