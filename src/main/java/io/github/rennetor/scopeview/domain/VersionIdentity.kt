/*
 * Identifies a version by its numeric code and an optional, nullable name.
 */
package io.github.rennetor.scopeview.domain

data class VersionIdentity(val versionCode: Long, val versionName: String?)
