/*
 * Runs boot-time restore work on one dedicated background thread, once per source string per
 * device boot count. Each call asks the policy for a skip reason from the autostart setting, the
 * current boot count and the count last recorded for that source. A skipped call, or one whose
 * source is already running, ends at once. Otherwise it syncs background updates, then autostart,
 * then the shortcut notification. It records the boot count only inside the notification callback.
 * onComplete is called on each skip, on failure, and from that callback.
 */
package io.github.rennetor.scopeview.data

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import android.provider.Settings
import io.github.rennetor.scopeview.AppLog
import io.github.rennetor.scopeview.domain.BootRestorePolicy
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** Coordinates Android boot work and makes it idempotent for one boot count. */
object BootRestore {
  const val SYSTEM = "system_boot"
  const val ROOT = "root_boot"
  const val REPLACED = "package_replaced"

  /**
   * A single worker thread means the policy check and the claim in inFlight run for one call at a
   * time.
   */
  private val executor = Executors.newSingleThreadExecutor { runnable ->
    Thread(runnable, "scopeview-boot-restore")
  }
  /**
   * Holds each source from its claim until the notification callback or a failure releases it. The
   * set is locked because the callback also removes entries.
   */
  private val inFlight = mutableSetOf<String>()

  fun restore(context: Context, source: String, onComplete: () -> Unit) {
    // Only the application context is captured by the queued task, not the caller's context.
    val appContext = context.applicationContext
    executor.execute {
      val preferences = RootBootRestore.preferences(appContext)
      // Null when the setting cannot be read. In that case no completed count is stored
      // afterwards.
      val bootCount =
        runCatching { Settings.Global.getInt(appContext.contentResolver, Settings.Global.BOOT_COUNT) }
          .getOrNull()
      // Null means nothing was ever recorded. The -1 default is unreachable because contains was
      // checked first.
      val completedBootCount =
        if (preferences.contains("completed_$source")) {
          preferences.getInt("completed_$source", -1)
        } else null
      val skipReason = BootRestorePolicy.skipReason(
        bootEnabled = AutostartSettings(appContext).bootEnabled,
        packageReplaced = source == REPLACED,
        bootCount = bootCount,
        completedBoot = completedBootCount,
      )
      if (skipReason != null) {
        AppLog.i(
          "autostart_restore_skipped",
          "source=$source reason=$skipReason boot_count=$bootCount " +
            "elapsed_ms=${SystemClock.elapsedRealtime()}",
        )
        onComplete()
        return@execute
      }
      // add returns false when the source is already present, so claiming and checking are one
      // locked step.
      val acquired = synchronized(inFlight) { inFlight.add(source) }
      if (!acquired) {
        AppLog.i("autostart_restore_skipped", "source=$source reason=in_progress")
        onComplete()
        return@execute
      }
      AppLog.i(
        "autostart_restore_event",
        "source=$source boot_count=$bootCount elapsed_ms=${SystemClock.elapsedRealtime()}",
      )
      try {
        BackgroundUpdateScheduler.sync(appContext)
        Autostart.sync(appContext)
        ShortcutNotification(appContext).sync {
          // Records the current boot count so the same boot is not restored again.
          if (source == REPLACED || AutostartSettings(appContext).bootEnabled) {
            preferences.edit()
              .putLong("last_boot_restore_at", System.currentTimeMillis())
              .putString("last_boot_restore_source", source)
              .apply {
                if (bootCount != null) putInt("completed_$source", bootCount)
              }
              .apply()
          }
          synchronized(inFlight) { inFlight.remove(source) }
          AppLog.i(
            "autostart_restore_finished",
            "source=$source registrations_synced=true root_result=" +
              appContext.getSharedPreferences("notification_shortcut", Context.MODE_PRIVATE)
                .getString("root_last_result", "unknown"),
          )
          onComplete()
        }
      } catch (exception: Exception) {
        // Releasing on failure keeps a later call for this source from being skipped as
        // in_progress forever.
        synchronized(inFlight) { inFlight.remove(source) }
        AppLog.e(
          "autostart_restore_failed",
          "source=$source reason=${exception.javaClass.simpleName}",
          exception,
        )
        onComplete()
      }
    }
  }
}
