/*
 * Kinds of download failure: network, package or version mismatch, expiry, changed assets.
 */
package io.github.rennetor.scopeview

internal enum class DownloadProblem { NETWORK, WRONG_PACKAGE, WRONG_OFFICIAL_VERSION, NOT_NEWER, LINK_EXPIRED, ASSETS_CHANGED }
