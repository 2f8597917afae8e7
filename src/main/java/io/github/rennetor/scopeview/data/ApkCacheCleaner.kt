/*
 * Scans one cache directory for downloaded APK files and partial downloads, and can delete the
 * entries that are safe to drop. Both inspect and clean call scan, which reads each child's
 * attributes without following links and keeps anything unrecognised, protected or not a plain
 * file. A named APK becomes removable only if its embedded package and version match its filename
 * and the installed version is newer or the same. clean deletes only inside
 * ApkCacheAccess.tryCleanup, and checkBeforeDelete re-checks each removable entry just before
 * deleting it. Failures in these steps are counted rather than thrown.
 */
package io.github.rennetor.scopeview.data

import io.github.rennetor.scopeview.domain.ReleaseVersionPolicy
import io.github.rennetor.scopeview.domain.VersionIdentity
import java.io.File
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import java.nio.file.attribute.BasicFileAttributes
import java.nio.file.attribute.FileTime

class ApkCacheCleaner(
    private val directory: File,
    private val readArchive: (File) -> CachedApkIdentity?,
    private val readInstalled: (String) -> VersionIdentity?,
) {
    fun inspect(protectedFiles: Set<File> = emptySet()): ApkCacheUsage {
        // Reports removable and kept totals without deleting anything, so a caller can preview
        // what clean would free.
        return ApkCacheAccess.withUse { usage(scan(ProtectedPaths.from(protectedFiles.toList()))) }
    }

    fun clean(protectedFiles: Set<File> = emptySet()): ApkCacheCleanResult {
        val files = protectedFiles.toList()
        // When tryCleanup returns null, the result reports nothing freed, removed or skipped, has
        // its fourth field set to true and carries no usage.
        return ApkCacheAccess.tryCleanup { cleanLocked(ProtectedPaths.from(files)) }
            ?: ApkCacheCleanResult(
                0L,
                0,
                0,
                true,
                null,
            )
    }

    private fun cleanLocked(protectedPaths: ProtectedPaths): ApkCacheCleanResult {
        val scan = scan(protectedPaths)
        val kept = ArrayList<CacheEntry>(scan.entries.size)
        // Skipped starts from every failure already found. For example, one protected file that
        // could not be resolved plus two unreadable entries gives 3.
        var skipped = scan.failureCount + scan.entries.sumOf { it.failedCount }
        var removed = 0
        var freed = 0L
        scan.entries.forEach { entry ->
            if (!entry.removable) {
                kept.add(entry)
                return@forEach
            }
            when (val check = checkBeforeDelete(entry, protectedPaths)) {
                DeleteCheck.Ready -> {
                    try {
                        // If deleteIfExists returns false, the file vanished after the check, so
                        // it is neither counted nor kept.
                        if (Files.deleteIfExists(entry.path)) {
                            freed += entry.bytes
                            removed++
                        }
                    } catch (_: Exception) {
                        // failedCount is reset on the kept copy because this failure is already
                        // counted in skipped, so usage does not count it twice.
                        skipped++
                        kept += entry.copy(removable = false, failedCount = 0)
                    }
                }
                // A missing file or root drops out of the usage totals entirely.
                DeleteCheck.Missing -> Unit
                is DeleteCheck.Keep -> {
                    if (check.failed) skipped++
                    kept += entry.copy(bytes = check.bytes, removable = false, failedCount = 0)
                }
            }
        }
        // skipped becomes the reported failure count, with scan.failureCount as its floor.
        val usage = usage(kept, scan.failureCount, skipped)
        return ApkCacheCleanResult(freed, removed, skipped, false, usage)
    }

    private fun scan(protectedPaths: ProtectedPaths): ScanResult {
        val root = safeRoot()
        // A missing root adds no failure, but a root that exists and is unusable adds one.
        val rootPath = root.path ?: return ScanResult(
            emptyList(),
            protectedPaths.failedCount + if (root.missing) 0 else 1,
        )
        val children = try {
            // The children are copied into a list so the directory stream is closed before any
            // per-entry I/O.
            Files.newDirectoryStream(rootPath).use { it.toList() }
        } catch (_: Exception) {
            return ScanResult(emptyList(), protectedPaths.failedCount + 1)
        }
        val entries = ArrayList<CacheEntry>(children.size)
        val failures = protectedPaths.failedCount
        // readInstalled is called at most once per package in each scan, and a failed lookup is
        // cached too.
        val installedByPackage = mutableMapOf<String, InstalledLookup>()
        children.forEach { path ->
            val attributes = try {
                Files.readAttributes(path, BasicFileAttributes::class.java, NOFOLLOW_LINKS)
            } catch (_: Exception) {
                entries += CacheEntry(path, 0L, null, removable = false, failedCount = 1)
                return@forEach
            }
            // Directories, links and other non-regular entries count as 0 bytes.
            val bytes = if (attributes.isRegularFile && !attributes.isSymbolicLink) {
                attributes.size()
            } else {
                0L
            }
            if (!attributes.isRegularFile || attributes.isSymbolicLink) {
                entries += CacheEntry(path, bytes, attributes.lastModifiedTime(), removable = false)
                return@forEach
            }
            val file = path.toFile()
            val isPart = PartName.matches(file.name)
            // The greedy group keeps underscores in the package. For example, "a_b_7.apk" gives
            // package "a_b" and code 7.
            val match = ApkName.matchEntire(file.name)
            if (!isPart && match == null) {
                entries += CacheEntry(path, bytes, attributes.lastModifiedTime(), removable = false)
                return@forEach
            }
            // If the protection check throws, the entry is kept and counted as one failure.
            val isProtected = try {
                protectedPaths.contains(path)
            } catch (_: Exception) {
                entries += CacheEntry(path, bytes, attributes.lastModifiedTime(), removable = false, failedCount = 1)
                return@forEach
            }
            if (isProtected) {
                entries += CacheEntry(path, bytes, attributes.lastModifiedTime(), removable = false)
                return@forEach
            }
            // An unprotected partial download is removable without reading its contents.
            if (isPart) {
                entries += CacheEntry(path, bytes, attributes.lastModifiedTime(), removable = true)
                return@forEach
            }
            val requiredMatch = requireNotNull(match)
            val apkPackage = requiredMatch.groupValues[1]
            // A run of digits too long for a Long, such as 20 nines, gives null and counts as a
            // failed entry.
            val apkVersionCode = requiredMatch.groupValues[2].toLongOrNull()
            if (apkVersionCode == null) {
                entries += CacheEntry(path, bytes, attributes.lastModifiedTime(), removable = false, failedCount = 1)
                return@forEach
            }
            val archive = try {
                readArchive(file)
            } catch (_: Exception) {
                entries += CacheEntry(path, bytes, attributes.lastModifiedTime(), removable = false, failedCount = 1)
                return@forEach
            }
            if (archive == null) {
                entries += CacheEntry(path, bytes, attributes.lastModifiedTime(), removable = false, failedCount = 1)
                return@forEach
            }
            // A filename that disagrees with the archive's own identity is kept, but this is not
            // counted as a failure.
            val filenameBelongsToArchive = archive.packageName == apkPackage &&
                archive.version.versionCode == apkVersionCode
            if (!filenameBelongsToArchive) {
                entries += CacheEntry(path, bytes, attributes.lastModifiedTime(), removable = false)
                return@forEach
            }
            val installed = installedByPackage.getOrPut(archive.packageName) {
                try {
                    InstalledLookup(readInstalled(archive.packageName), failed = false)
                } catch (_: Exception) {
                    InstalledLookup(version = null, failed = true)
                }
            }
            if (installed.failed) {
                entries += CacheEntry(path, bytes, attributes.lastModifiedTime(), removable = false, failedCount = 1)
                return@forEach
            }
            // The entry is removable if the installed code is higher or sameVersion holds. For
            // example, installed 43 and archive 42 is removable. An uninstalled package (null)
            // keeps the file.
            val removable = installed.version?.let { version ->
                version.versionCode > archive.version.versionCode ||
                    ReleaseVersionPolicy.sameVersion(version, archive.version)
            } ?: false
            entries += CacheEntry(path, bytes, attributes.lastModifiedTime(), removable)
        }
        return ScanResult(entries, failures)
    }

    /**
     * Rechecks an entry right before deletion, so that a file changed, replaced, moved out of the
     * root or newly protected since the scan is kept.
     */
    private fun checkBeforeDelete(entry: CacheEntry, protectedPaths: ProtectedPaths): DeleteCheck {
        val root = safeRoot()
        // A root that has since disappeared is treated as nothing left to delete, not as a
        // failure.
        if (root.missing) return DeleteCheck.Missing
        val rootPath = root.path ?: return DeleteCheck.Keep(entry.bytes, failed = true)
        val attributes = try {
            Files.readAttributes(entry.path, BasicFileAttributes::class.java, NOFOLLOW_LINKS)
        } catch (_: NoSuchFileException) {
            return DeleteCheck.Missing
        } catch (_: Exception) {
            return DeleteCheck.Keep(entry.bytes, failed = true)
        }
        if (!attributes.isRegularFile || attributes.isSymbolicLink) {
            return DeleteCheck.Keep(0L, failed = true)
        }
        // Any change in size or modified time since the scan counts as a different file and keeps
        // it.
        if (attributes.size() != entry.bytes || attributes.lastModifiedTime() != entry.modified) {
            return DeleteCheck.Keep(attributes.size(), failed = true)
        }
        val canonical = try {
            entry.path.toFile().canonicalFile.toPath().toAbsolutePath().normalize()
        } catch (_: Exception) {
            return DeleteCheck.Keep(attributes.size(), failed = true)
        }
        // rootPath is already canonical, so this rejects an entry whose resolved location lies
        // outside the cache directory.
        if (canonical.parent != rootPath) return DeleteCheck.Keep(attributes.size(), failed = true)
        return try {
            if (protectedPaths.contains(entry.path)) {
                // A file that became protected is kept without counting a failure.
                DeleteCheck.Keep(attributes.size(), failed = false)
            } else {
                DeleteCheck.Ready
            }
        } catch (_: Exception) {
            DeleteCheck.Keep(attributes.size(), failed = true)
        }
    }

    /**
     * Accepts the root only if it exists as a real directory, is not a link, and its canonical
     * form equals its normalized absolute form. This rejects a root reached through a linked
     * ancestor. missing is true only for NoSuchFileException.
     */
    private fun safeRoot(): RootCheck {
        val absolute = try {
            directory.toPath().toAbsolutePath().normalize()
        } catch (_: Exception) {
            return RootCheck(path = null, missing = false)
        }
        val attributes = try {
            Files.readAttributes(absolute, BasicFileAttributes::class.java, NOFOLLOW_LINKS)
        } catch (_: NoSuchFileException) {
            return RootCheck(path = null, missing = true)
        } catch (_: Exception) {
            return RootCheck(path = null, missing = false)
        }
        if (!attributes.isDirectory || attributes.isSymbolicLink) {
            return RootCheck(path = null, missing = false)
        }
        val canonical = try {
            directory.canonicalFile.toPath().toAbsolutePath().normalize()
        } catch (_: Exception) {
            return RootCheck(path = null, missing = false)
        }
        if (canonical != absolute) return RootCheck(path = null, missing = false)
        return RootCheck(canonical, missing = false)
    }

    private fun usage(scan: ScanResult): ApkCacheUsage {
        val entries = scan.entries
        // Counts both the scan-level failures and each entry's own failedCount.
        val baseFailures = scan.failureCount + entries.sumOf { it.failedCount }
        return usage(entries, scan.failureCount, baseFailures)
    }

    /**
     * Splits entries into removable and kept totals. The failure count is raised to at least
     * minimumFailures.
     */
    private fun usage(entries: List<CacheEntry>, minimumFailures: Int, failures: Int): ApkCacheUsage {
        var removable = 0L
        var removableCount = 0
        var kept = 0L
        var keptCount = 0
        entries.forEach { entry ->
            if (entry.removable) {
                removable += entry.bytes
                removableCount++
            } else {
                kept += entry.bytes
                keptCount++
            }
        }
        return ApkCacheUsage(
            removable,
            removableCount,
            kept,
            keptCount,
            failures.coerceAtLeast(minimumFailures),
        )
    }

    /**
     * modified is null only for entries whose attributes could not be read, and those are never
     * removable.
     */
    private data class CacheEntry(
        val path: Path,
        val bytes: Long,
        val modified: FileTime?,
        val removable: Boolean,
        val failedCount: Int = 0,
    )

    private data class ScanResult(val entries: List<CacheEntry>, val failureCount: Int)
    private data class InstalledLookup(val version: VersionIdentity?, val failed: Boolean)
    private data class RootCheck(val path: Path?, val missing: Boolean)

    /**
     * Holds protected files both as given and after link resolution, so a protected file is
     * matched either way.
     */
    private data class ProtectedPaths(
        val lexical: Set<Path>,
        val canonical: Set<Path>,
        val uncertain: Boolean,
        val failedCount: Int,
    ) {
        fun contains(path: Path): Boolean {
            // If any protected file could not be resolved, every path counts as protected, so
            // nothing classed as a cache file is deleted.
            if (uncertain) return true
            val absolute = path.toAbsolutePath().normalize()
            // Checking the path as given first avoids canonical resolution. That resolution can
            // throw, and callers catch it.
            if (absolute in lexical) return true
            val canonicalPath = path.toFile().canonicalFile.toPath().toAbsolutePath().normalize()
            return canonicalPath in canonical
        }

        companion object {
            fun from(files: List<File>): ProtectedPaths {
                val lexical = HashSet<Path>()
                val canonical = HashSet<Path>()
                var uncertain = false
                var failed = 0
                files.forEach { file ->
                    try {
                        lexical.add(file.toPath().toAbsolutePath().normalize())
                        canonical.add(file.canonicalFile.toPath().toAbsolutePath().normalize())
                    } catch (_: Exception) {
                        uncertain = true
                        // Each file that fails to resolve adds one to the failure count passed
                        // into the scan results.
                        failed++
                    }
                }
                return ProtectedPaths(lexical, canonical, uncertain, failed)
            }
        }
    }

    /**
     * Ready allows deletion and Missing drops the entry. Keep carries the current size and whether
     * keeping it counts as a failure.
     */
    private sealed class DeleteCheck {
        object Ready : DeleteCheck()
        object Missing : DeleteCheck()
        data class Keep(val bytes: Long, val failed: Boolean) : DeleteCheck()
    }

    private companion object {
        /**
         * The first group is the package name and the second the decimal version code.
         */
        val ApkName = Regex("""^(.+)_([0-9]+)\.apk$""")
        /**
         * Matches partial downloads named download-<digits>.part.
         */
        val PartName = Regex("""^download-[0-9]+\.part$""")
        val NOFOLLOW_LINKS = LinkOption.NOFOLLOW_LINKS
    }
}
