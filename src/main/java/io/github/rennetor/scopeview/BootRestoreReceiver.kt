package io.github.rennetor.scopeview

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import io.github.rennetor.scopeview.data.BootRestore

/**
 * Hands boot, package-replaced and the root boot hook's broadcast to BootRestore. The receiver is
 * not exported: the first two come from the system and the third from root (the asset
 * scopeview-boot.sh), which both pass the export check, while other apps cannot reach it.
 */
class BootRestoreReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val source = when (intent.action) {
            Intent.ACTION_BOOT_COMPLETED -> BootRestore.SYSTEM
            Intent.ACTION_MY_PACKAGE_REPLACED -> BootRestore.REPLACED
            ACTION_ROOT_BOOT_RESTORE -> BootRestore.ROOT
            else -> return
        }
        // The restore runs on BootRestore's own thread; the broadcast stays open until it ends.
        val pending = goAsync()
        BootRestore.restore(context, source) { pending.finish() }
    }

    companion object {
        /** Sent by scopeview-boot.sh; the name must match the asset. */
        const val ACTION_ROOT_BOOT_RESTORE = "io.github.rennetor.scopeview.action.ROOT_BOOT_RESTORE"
    }
}
