/*
 * Decides from flags and boot counters alone whether a boot-time restore should be skipped.
 */
package io.github.rennetor.scopeview.domain

/**
 * 开机恢复的纯判定：返回跳过原因，null 表示允许恢复。
 * 包被替换时总是允许；否则需开启开机恢复，且每次开机只恢复一次。
 */
object BootRestorePolicy {
    fun skipReason(
        bootEnabled: Boolean,
        packageReplaced: Boolean,
        bootCount: Int?,
        completedBoot: Int?,
    ): String? = when {
        packageReplaced -> null
        !bootEnabled -> "boot_disabled"
        // A null bootCount never matches, so the restore goes ahead; for example, 5 and 5 skip,
        // while 5 and 4 allow.
        bootCount != null && bootCount == completedBoot -> "already_restored_this_boot"
        else -> null
    }
}
