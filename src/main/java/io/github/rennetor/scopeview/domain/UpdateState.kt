/*
 * The possible results of an update check, including network and rate-limit failures.
 */
package io.github.rennetor.scopeview.domain

enum class UpdateState { UPDATE_AVAILABLE, UP_TO_DATE, CANDIDATE, UNLISTED, NO_APK, NETWORK_ERROR, RATE_LIMITED }
