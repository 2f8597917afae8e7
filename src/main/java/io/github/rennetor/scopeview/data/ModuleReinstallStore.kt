/*
 * Keeps at most one pending module replacement as an encoded checkpoint in private shared
 * preferences, and checks cached APK files against it. prepare confirms that the installed module
 * still has the expected version and that the APK belongs to the same package and is newer. It
 * then checks the archive and builds a WAITING_UNINSTALL checkpoint that records the file's
 * SHA-256. save then stores it, and it refuses any other phase while nothing is pending.
 * validateApk later checks the cached file again by location, name, package, version and digest. A
 * lock shared by all instances serializes save and clear.
 */
package io.github.rennetor.scopeview.data

import android.content.Context
import android.content.pm.PackageManager
import io.github.rennetor.scopeview.domain.InstalledModule
import io.github.rennetor.scopeview.domain.ModuleReinstallCheckpoint
import io.github.rennetor.scopeview.domain.ModuleReinstallIssue
import io.github.rennetor.scopeview.domain.ModuleReinstallPhase
import io.github.rennetor.scopeview.domain.ModuleReinstallRequest
import io.github.rennetor.scopeview.domain.ReleaseVersionPolicy
import io.github.rennetor.scopeview.domain.VersionIdentity
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.UUID

class ModuleReinstallStore(context: Context) {
    /**
     * The application context is kept so the store does not hold a shorter-lived context.
     */
    private val context = context.applicationContext
    private val preferences = this.context.getSharedPreferences("module_reinstall", Context.MODE_PRIVATE)
    /**
     * The cache path is canonical, so the parent comparison in verifyArchive matches canonical
     * paths on both sides.
     */
    private val cache get() = File(context.filesDir, "update-cache").canonicalFile
    // Android user id derived from the app uid
    private val userId get() = android.os.Process.myUid() / 100000

    fun read(): ModuleReinstallCheckpoint? = preferences.getString("pending", null)
        ?.let { ModuleReinstallCheckpoint.decode(it, userId) }

    fun save(checkpoint: ModuleReinstallCheckpoint) {
        synchronized(LOCK) {
            // A checkpoint built for another user fails here with IllegalStateException.
            check(checkpoint.request.userId == userId)
            val current = read()
            // Only one replacement may be pending at a time, and saving the same request id again
            // overwrites its phase.
            if (current != null && current.request.id != checkpoint.request.id) throw IOException("Another replacement is pending")
            // With nothing pending, only the first phase can be stored, so a cleared replacement
            // cannot come back at a later phase.
            if (current == null && checkpoint.phase != ModuleReinstallPhase.WAITING_UNINSTALL)
                throw IOException("Replacement was already finished")
            // commit writes synchronously and returns false on failure, and that result is turned
            // into an IOException.
            if (!preferences.edit().putString("pending", checkpoint.encode()).commit())
                throw IOException("Cannot save replacement state")
        }
    }

    fun clear(expectedId: String? = null) {
        synchronized(LOCK) {
            // When expectedId is given, the entry is removed only if the pending request has that
            // id. If nothing is pending, the method returns without any change.
            if (expectedId != null && read()?.request?.id != expectedId) return
            if (!preferences.edit().remove("pending").commit())
                throw IOException("Cannot clear replacement state")
        }
    }

    fun protectedFile(): File? = read()?.request?.let { File(cache, it.fileName) }

    /**
     * Returns null when the package manager reports the package as not found.
     */
    fun installedVersion(packageName: String): VersionIdentity? = try {
        val info = context.packageManager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0))
        VersionIdentity(info.longVersionCode, info.versionName)
    } catch (e: PackageManager.NameNotFoundException) {
        null
    }

    fun prepare(module: InstalledModule, apk: VerifiedApk): ModuleReinstallCheckpoint = ApkCacheAccess.withUse {
        if (module.packageName == context.packageName) throw ReinstallValidationException(ModuleReinstallIssue.SELF_PACKAGE)
        val current = VersionIdentity(module.versionCode, module.versionName)
        val installed = installedVersion(module.packageName)
        if (installed == null || !ReleaseVersionPolicy.sameVersion(installed, current))
            throw ReinstallValidationException(ModuleReinstallIssue.CURRENT_VERSION_CHANGED)
        // The file is canonicalized so the name and parent checks apply to the real location.
        val file = apk.file.canonicalFile
        val target = VersionIdentity(apk.versionCode, apk.versionName)
        if (apk.packageName != module.packageName || !ReleaseVersionPolicy.isNewer(current, target))
            throw ReinstallValidationException(ModuleReinstallIssue.APK_CHANGED)
        verifyArchive(file, apk.packageName, target)
        ModuleReinstallCheckpoint(
            ModuleReinstallRequest(
                id = UUID.randomUUID().toString().replace("-", ""),
                packageName = module.packageName,
                label = module.label,
                original = current,
                target = target,
                userId = userId,
                fileName = file.name,
                sha256 = digest(file),
            ),
            ModuleReinstallPhase.WAITING_UNINSTALL,
        ).also { it.encode() }
    }

    fun validateApk(request: ModuleReinstallRequest): VerifiedApk = ApkCacheAccess.withUse {
        // A request made for another user, or one that targets this app's own package, is
        // rejected.
        if (request.userId != userId || request.packageName == context.packageName)
            throw ReinstallValidationException(ModuleReinstallIssue.APK_CHANGED)
        val file = File(cache, request.fileName).canonicalFile
        verifyArchive(file, request.packageName, request.target)
        // If any byte of the file differs from when the file was prepared, the digest no longer
        // matches.
        if (digest(file) != request.sha256) throw ReinstallValidationException(ModuleReinstallIssue.APK_CHANGED)
        VerifiedApk(file, request.packageName, request.target.versionCode, request.target.versionName)
    }

    private fun verifyArchive(file: File, packageName: String, target: VersionIdentity) {
        if (!file.isFile || file.length() <= 0L) throw ReinstallValidationException(ModuleReinstallIssue.APK_MISSING)
        // The file must sit directly in the cache. For example, package com.example.mod at
        // versionCode 42 must be named com.example.mod_42.apk.
        if (file.parentFile != cache || file.name != "${packageName}_${target.versionCode}.apk")
            throw ReinstallValidationException(ModuleReinstallIssue.APK_CHANGED)
        // A null result means the archive could not be parsed.
        val info = context.packageManager.getPackageArchiveInfo(file.path, PackageManager.PackageInfoFlags.of(0))
            ?: throw ReinstallValidationException(ModuleReinstallIssue.APK_CHANGED)
        if (info.packageName != packageName ||
            !ReleaseVersionPolicy.sameVersion(target, VersionIdentity(info.longVersionCode, info.versionName)))
            throw ReinstallValidationException(ModuleReinstallIssue.APK_CHANGED)
    }

    private fun digest(file: File): String {
        val hash = MessageDigest.getInstance("SHA-256")
        file.inputStream().buffered().use { input ->
            val buffer = ByteArray(32 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                hash.update(buffer, 0, read)
            }
        }
        // Each byte becomes two lowercase hex digits, giving 64 characters in total.
        return hash.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * The lock sits in the companion object, so every instance of the store shares it.
     */
    private companion object { val LOCK = Any() }
}
