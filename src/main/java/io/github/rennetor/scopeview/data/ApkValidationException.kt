/*
 * Exception recording why an APK failed validation, with optional expected and actual package and
 * version.
 */
package io.github.rennetor.scopeview.data

class ApkValidationException(
    val reason: Reason,
    val expectedPackage: String? = null,
    val actualPackage: String? = null,
    val expectedVersion: Long? = null,
    val actualVersion: Long? = null
) : Exception() {
    enum class Reason { WRONG_PACKAGE, WRONG_OFFICIAL_VERSION, NOT_NEWER }
}
