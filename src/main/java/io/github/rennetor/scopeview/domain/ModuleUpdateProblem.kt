/*
 * Lists the failure kinds a ModuleUpdate can carry in its problem field.
 */
package io.github.rennetor.scopeview.domain

enum class ModuleUpdateProblem {
    CUSTOM_RELEASE_NOT_FOUND,
    OFFICIAL_PACKAGE_MISMATCH,
    INVALID_OFFICIAL_RESPONSE,
    INVALID_CUSTOM_RESPONSE,
    HTTP_ERROR,
    RATE_LIMITED,
    REQUEST_CANCELLED_OR_TIMED_OUT,
    CONNECTION_FAILED
}
