/*
 * Lists release channels; the two vector channels are flagged by isVector and fall back to STABLE
 * or BETA for legacy cache use.
 */
package io.github.rennetor.scopeview.domain

enum class ReleaseChannel {
    STABLE,
    BETA,
    NIGHTLY,
    VECTOR_STABLE,
    VECTOR_PRERELEASE;

    val isVector: Boolean
        get() = this == VECTOR_STABLE || this == VECTOR_PRERELEASE

    /**
     * Non-vector channels map to themselves.
     */
    val legacyCacheChannel: ReleaseChannel
        get() = when (this) {
            VECTOR_STABLE -> STABLE
            VECTOR_PRERELEASE -> BETA
            else -> this
        }
}
