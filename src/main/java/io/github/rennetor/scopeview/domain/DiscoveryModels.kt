/*
 * Gives the channels to try, in order, for a requested release channel, falling back toward
 * STABLE.
 */
package io.github.rennetor.scopeview.domain

fun channelFallbackOrder(channel: ReleaseChannel): List<ReleaseChannel> = when (channel) {
    ReleaseChannel.STABLE -> listOf(ReleaseChannel.STABLE)
    ReleaseChannel.BETA -> listOf(ReleaseChannel.BETA, ReleaseChannel.STABLE)
    ReleaseChannel.NIGHTLY -> listOf(ReleaseChannel.NIGHTLY, ReleaseChannel.BETA, ReleaseChannel.STABLE)
    // Vector channels never fall back; each lists only itself.
    ReleaseChannel.VECTOR_STABLE, ReleaseChannel.VECTOR_PRERELEASE -> listOf(channel)
}
