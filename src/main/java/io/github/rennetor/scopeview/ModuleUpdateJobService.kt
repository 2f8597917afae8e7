package io.github.rennetor.scopeview

import android.app.job.JobParameters
import android.app.job.JobService
import io.github.rennetor.scopeview.data.AutomaticApkCleanup
import io.github.rennetor.scopeview.data.BackgroundListRefresh
import io.github.rennetor.scopeview.data.BackgroundUpdateStore
import io.github.rennetor.scopeview.data.ModuleUpdateReminder
import java.net.URL

/**
 * The periodic job of BackgroundUpdateScheduler. The update check and the automatic APK cleanup
 * share this one job, so each part checks its own switch.
 */
class ModuleUpdateJobService : JobService() {
    /** Read by BackgroundListRefresh between stages, so a stop ends the check at the next one. */
    @Volatile
    private var stopped = false

    override fun onStartJob(params: JobParameters): Boolean {
        stopped = false
        // The check does network and root work, which must stay off the main thread.
        Thread({ runJob(params) }, "scopeview-update-job").start()
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        stopped = true
        // The job is periodic, so the next period repeats the check; no retry is asked for.
        return false
    }

    private fun runJob(params: JobParameters) {
        val result = try {
            WorkPerformance.measure(WorkStage.BACKGROUND_CHECK) {
                // withEnabled holds the store's lock, so switching checks off waits for this run
                // and a run never starts after the switch went off.
                BackgroundUpdateStore(this).withEnabled {
                    BackgroundListRefresh(this, URL::openConnection, { stopped }).run()
                }
            }
        } catch (error: Exception) {
            AppLog.w(
                "background_update_failed",
                "reason=${error.javaClass.simpleName} stopped=$stopped"
            )
            null
        }
        // No result (checks off, stopped or failed) leaves the last reminder as it was.
        result?.let { ModuleUpdateReminder(this).show(it) }
        if (!stopped) AutomaticApkCleanup(this).run()
        jobFinished(params, false)
    }
}
