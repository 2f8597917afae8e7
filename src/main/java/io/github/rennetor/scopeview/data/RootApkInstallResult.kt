/*
 * Holds the outcome of a root APK install. A success carries the installed version and user. A
 * failure names the stage it stopped at and a reason, and may add an exit code and captured
 * output. Both results can carry a cleanup warning.
 */
package io.github.rennetor.scopeview.data

sealed interface RootApkInstallResult {
  data class Success(
    val versionCode: Long,
    val versionName: String?,
    val userId: Int,
    val cleanupWarning: Boolean = false
  ) : RootApkInstallResult

  data class Failure(
    val stage: Stage,
    val reason: Reason,
    val exitCode: Int? = null,
    val output: String? = null,
    val cleanupWarning: Boolean = false
  ) : RootApkInstallResult

  enum class Stage { VALIDATION, ROOT, STAGE, PACKAGE_MANAGER, TIMEOUT, VERIFY, CLEANUP }

  enum class Reason {
    INVALID_CANDIDATE,
    CACHE_FILE_MISSING,
    APK_UNREADABLE,
    APK_METADATA_MISMATCH,
    MODULE_NOT_INSTALLED,
    INSTALLED_VERSION_CHANGED,
    CANDIDATE_NOT_NEWER,
    ROOT_UNAVAILABLE,
    ROOT_DENIED,
    STAGING_FAILED,
    PM_FAILED,
    PM_SUCCESS_NOT_CONFIRMED,
    OUTPUT_TOO_LARGE,
    POST_INSTALL_VERSION_MISMATCH,
    INSTALL_TIMED_OUT,
    SELF_UPDATE_CHECKPOINT_FAILED
  }
}
