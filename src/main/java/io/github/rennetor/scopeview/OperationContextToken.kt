package io.github.rennetor.scopeview

/** Small operation identity that can cross a task boundary. */
data class OperationContextToken(
    val id: String,
    val path: String,
    val screen: String? = null,
    val modulePackageName: String? = null,
    val appPackageName: String? = null,
)
