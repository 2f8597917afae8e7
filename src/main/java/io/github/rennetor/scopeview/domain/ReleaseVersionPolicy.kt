/*
 * Parses release tags shaped "<digits>-<name>" into VersionIdentity values and decides whether a
 * release beats the installed build. An unparseable tag makes compare return CANDIDATE; otherwise
 * isNewer ranks by version code first, then by normalized names.
 */
package io.github.rennetor.scopeview.domain

object ReleaseVersionPolicy {
    private val officialTag = Regex("^(\\d+)-(.+)$")

    fun officialVersion(tag: String?): VersionIdentity? {
        // E.g. "42-1.3 beta" yields code 42 and name "1.3 beta"; a null tag or one without a
        // leading digit run and dash gives null.
        val match = officialTag.matchEntire(tag ?: return null) ?: return null
        // A digit run too long for Long gives null here.
        val versionCode = match.groupValues[1].toLongOrNull() ?: return null
        val versionName = match.groupValues[2].takeIf { it.isNotBlank() } ?: return null
        return VersionIdentity(versionCode, versionName)
    }

    fun officialVersionCode(tag: String?): Long? = officialVersion(tag)?.versionCode

    fun compare(installedVersionCode: Long, releaseTag: String?): UpdateState {
        // The installed name is null, so an equal code never counts as newer.
        return compare(VersionIdentity(installedVersionCode, null), releaseTag)
    }

    fun compare(installed: VersionIdentity, releaseTag: String?): UpdateState {
        val candidate = officialVersion(releaseTag) ?: return UpdateState.CANDIDATE
        return if (isNewer(installed, candidate)) UpdateState.UPDATE_AVAILABLE else UpdateState.UP_TO_DATE
    }

    fun isNewer(installed: VersionIdentity, candidate: VersionIdentity): Boolean {
        if (candidate.versionCode > installed.versionCode) return true
        if (candidate.versionCode < installed.versionCode) return false
        val installedName = normalizedVersionName(installed.versionName)
        val candidateName = normalizedVersionName(candidate.versionName)
        // Equal codes count as newer only when both names are known and differ; "1.0 beta" versus
        // "1.0_beta" does not.
        return installedName != null && candidateName != null && installedName != candidateName
    }

    fun sameVersion(left: VersionIdentity, right: VersionIdentity): Boolean {
        return left.versionCode == right.versionCode &&
            normalizedVersionName(left.versionName) == normalizedVersionName(right.versionName)
    }

    fun normalizedVersionName(versionName: String?): String? {
        return versionName?.replace(" ", "_")
    }
}
