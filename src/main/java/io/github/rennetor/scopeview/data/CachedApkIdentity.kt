/*
 * Pairs a package name with the version identity of a cached APK.
 */
package io.github.rennetor.scopeview.data

import io.github.rennetor.scopeview.domain.VersionIdentity

data class CachedApkIdentity(
  val packageName: String,
  val version: VersionIdentity,
)
