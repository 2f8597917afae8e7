/*
 * Describes one installed package by its identifiers, version, optional description and APK path.
 */
package io.github.rennetor.scopeview.domain

data class InstalledModule(
    val packageName: String,
    val label: String,
    val versionName: String?,
    val versionCode: Long,
    val description: String?,
    val apkPath: String
)
