/*
 * Holds an APK file with its package name and version details.
 */
package io.github.rennetor.scopeview.data

import java.io.File

data class VerifiedApk(
    val file: File,
    val packageName: String,
    val versionCode: Long,
    val versionName: String?,
)
