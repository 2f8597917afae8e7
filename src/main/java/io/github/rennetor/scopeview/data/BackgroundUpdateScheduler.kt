/*
 * Keeps a single periodic JobScheduler job for ModuleUpdateJobService in line with the settings.
 * The job stays while either background updates or automatic APK cleanup is enabled, and it is
 * cancelled when both are off. A pending job that already matches is left alone, and otherwise
 * job() is scheduled under the same id, which replaces any earlier job.
 */
package io.github.rennetor.scopeview.data

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import io.github.rennetor.scopeview.AppLog
import io.github.rennetor.scopeview.ModuleUpdateJobService
import java.util.concurrent.TimeUnit

object BackgroundUpdateScheduler {
    /**
     * The same id is used to look up, replace and cancel the job.
     */
    const val JOB_ID = 5461505

    val INTERVAL_MILLIS = TimeUnit.HOURS.toMillis(4)
    private val FLEX_MILLIS = TimeUnit.MINUTES.toMillis(15)

    fun sync(context: Context) {
        val scheduler = checkNotNull(context.getSystemService(JobScheduler::class.java))
        val backgroundEnabled = BackgroundUpdateStore(context).enabled
        // Turning background updates off cancels the update reminder even when the job stays for
        // APK cleanup.
        if (!backgroundEnabled) {
            ModuleUpdateReminder(context).cancel()
        }
        if (!backgroundEnabled && !AutomaticApkCleanup(context).enabled) {
            scheduler.cancel(JOB_ID)
            return
        }

        val service = ComponentName(context, ModuleUpdateJobService::class.java)
        val bootEnabled = AutostartSettings(context).bootEnabled
        val pending = scheduler.getPendingJob(JOB_ID)
        // The schedule call is skipped only when the pending job matches every field job() sets,
        // with persistence matching the current boot setting, and has no network requirement; a
        // changed boot setting therefore reschedules it.
        if (pending != null &&
            pending.service == service &&
            pending.isPeriodic &&
            pending.intervalMillis == INTERVAL_MILLIS &&
            pending.flexMillis == FLEX_MILLIS &&
            pending.isPersisted == bootEnabled &&
            pending.requiredNetwork == null
        ) {
            return
        }

        // The scheduler's answer is only logged; a rejected job is not retried here.
        val accepted = scheduler.schedule(job(context)) == JobScheduler.RESULT_SUCCESS
        AppLog.i(
            "background_update_schedule",
            "accepted=$accepted interval_hours=4 boot=$bootEnabled"
        )
    }

    internal fun job(context: Context): JobInfo {
        val service = ComponentName(context, ModuleUpdateJobService::class.java)
        return JobInfo.Builder(JOB_ID, service)
            .setPeriodic(INTERVAL_MILLIS, FLEX_MILLIS)
            .setPersisted(AutostartSettings(context).bootEnabled)
            .build()
    }
}
