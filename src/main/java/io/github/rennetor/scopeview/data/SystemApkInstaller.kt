/*
 * Hands APK installation to the system. It checks whether the app may request package installs,
 * opens the unknown-sources settings page for this package, and launches the installer on an APK
 * file. Each launch is logged through AppLog and adds FLAG_ACTIVITY_NEW_TASK, so a non-Activity
 * context can start it.
 */
package io.github.rennetor.scopeview.data

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

import androidx.core.content.FileProvider

import io.github.rennetor.scopeview.AppLog

import java.io.File

object SystemApkInstaller {

    fun canInstall(context: Context): Boolean {
        return context.packageManager.canRequestPackageInstalls()
    }

    fun openUnknownSourceSettings(context: Context) {
        AppLog.i(
            "unknown_source_settings_open",
            "package=${context.packageName}"
        )
        val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
            .setData(Uri.parse("package:${context.packageName}"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    fun launchInstaller(context: Context, apk: File) {
        AppLog.i("system_installer_handoff", "apk=${apk.name} bytes=${apk.length()}")
        // The authority must match a declared FileProvider named packageName plus ".files" whose
        // paths cover the APK's location. Otherwise getUriForFile throws IllegalArgumentException.
        val uri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.files",
            apk
        )
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        context.startActivity(intent)
    }
}
