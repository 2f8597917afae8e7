/*
 * Exercises AppLog, the process-wide logger, and LogExporter on a Robolectric application. Every
 * test tags its records with a marker built from System.nanoTime, and lines() keeps only snapshot
 * lines holding that marker, so records left by other tests in the same process do not change the
 * counts. The tests cover ordering across four threads, carrying an operation context to another
 * thread, shortening one record longer than a log file, and the JSON records and log tail in a
 * diagnostic export.
 */
package io.github.rennetor.scopeview

import android.app.Application
import io.github.rennetor.scopeview.domain.InstalledModule
import io.github.rennetor.scopeview.domain.ScopedApp
import io.github.rennetor.scopeview.domain.ScopedModule
import java.io.File
import java.nio.file.Files
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Job 17 of the guide: AppLog's files and the diagnostics export. */
@RunWith(RobolectricTestRunner::class)
class AppLogTest {
    private val context: Application = RuntimeEnvironment.getApplication()

    /**
     * AppLog's state is shared by every test in the run, so only lines containing the caller's
     * marker are returned. snapshotLogs is read again on each call, so each call sees everything
     * logged before it.
     */
    private fun lines(marker: String) = AppLog.snapshotLogs().lines().filter { marker in it }

    @Test
    fun snapshotHoldsEveryRecordLoggedBeforeItInOrder() {
        // The nanoTime value differs on each run, so the filter finds only the 1200 records
        // written below.
        val marker = "run=${System.nanoTime()}"
        val pool = Executors.newFixedThreadPool(4)
        repeat(4) { thread ->
            pool.execute { repeat(300) { AppLog.i("order_probe", "$marker thread=$thread index=$it") } }
        }
        pool.shutdown()
        assertTrue(pool.awaitTermination(20, TimeUnit.SECONDS))
        // No wait: snapshotLogs itself must flush what the writer thread has not written yet.
        val written = lines(marker)
        // Four threads of 300 records each give 1200 lines; a lost or duplicated record changes
        // this count.
        assertEquals(1200, written.size)
        // Each line carries " seq=N "; read in snapshot order these numbers must already be
        // ascending, so the snapshot keeps the order in which AppLog numbered the records.
        val sequences = written.map { Regex(" seq=(\\d+) ").find(it)!!.groupValues[1].toLong() }
        assertEquals(sequences.sorted(), sequences)
        // Lines of different threads may interleave, but each thread's indices 0 to 299 must
        // appear complete and in order.
        repeat(4) { thread ->
            val indices = written.filter { "thread=$thread index=" in it }.map { it.substringAfterLast("index=").toInt() }
            assertEquals((0 until 300).toList(), indices)
        }
    }

    @Test
    fun capturedOperationFollowsWorkToAnotherThread() {
        val marker = "run=${System.nanoTime()}"
        val worker = Executors.newSingleThreadExecutor()
        AppLog.withOperation("module_update_item", "com.example.module") {
            AppLog.i("operation_probe_start", marker)
            // The token taken inside the outer operation is restored on the worker by
            // withOperation(token, "download"), so the worker's line gets the same op_id and the
            // child name appended, as in "module_update_item.download".
            val token = AppLog.captureOperation()
            worker.submit { AppLog.withOperation(token, "download") { AppLog.w("operation_probe_work", marker) } }.get()
        }
        worker.shutdown()
        // The destructuring expects the start line first and the worker's line second.
        val (start, work) = lines(marker)
        val opId = Regex(" op_id=(\\S+) ").find(start)!!.groupValues[1]
        assertTrue(work, " op_id=$opId op=module_update_item.download " in work)
        assertTrue(work, "module_package=com.example.module" in work)
        assertTrue(work, work.contains(" W seq="))
    }

    @Test
    fun lineLongerThanALogFileIsCutNotDropped() {
        val directory = Files.createTempDirectory("applog").toFile()
        // A 600-byte file limit in a fresh temp directory means the 1000-character message cannot
        // fit in any single log file.
        AppLog.initialize(directory, debug = false, maxFileBytes = 600)
        val marker = "run=${System.nanoTime()}"
        AppLog.i("long_probe_before", marker)
        AppLog.e("long_probe", "$marker ${"x".repeat(1000)}", IllegalStateException("boom"))
        AppLog.i("long_probe_after", marker)
        val written = lines(marker)
        // Among the marked lines only the cut error line and the line after it are expected;
        // long_probe_before does not appear, and the test ends by expecting logs/previous.log to
        // exist.
        assertEquals(listOf("long_probe ", "long_probe_after "), written.map { Regex(" (long_probe\\w* )").find(it)!!.groupValues[1] })
        // The error line ends with an ellipsis and stays under the 600-byte limit, so it was
        // shortened rather than dropped, and no write failure is counted.
        assertTrue(written[0].endsWith("…") && written[0].toByteArray().size < 600)
        assertEquals(0L, AppLog.logWriteFailureCount())
        assertTrue(File(directory, "logs/previous.log").isFile)
    }

    @Test
    fun exportCarriesStateSnapshotAndRecentLogs() {
        AppLog.i("export_probe", "marker=before_export")
        // versionCode 20 here is the value the module JSON line is checked for.
        val module = InstalledModule("com.example.module", "Module", "2.0", 20, null, "/data/app/m/base.apk")
        val scoped = ScopedModule("com.example.module", "Module", true, true, true, listOf(0), emptyMap(), emptyMap())
        val state = ScopeViewSnapshot(modules = listOf(module), apps = listOf(ScopedApp("com.example.app", "App", listOf(scoped))))
        val capture = DiagnosticCapture(state, screen = "updates", tab = 1, selectedModulePackages = setOf("com.example.module"))
        val pool = Executors.newSingleThreadExecutor()
        // The export runs on a pool thread and must finish within 30 seconds.
        val file = pool.submit<File> { LogExporter.create(context, "summary_marker", capture) }.get(30, TimeUnit.SECONDS)
        pool.shutdown()
        val text = file.readText()
        assertTrue(text, "persistent_log_snapshot_status=ok" in text && "summary_marker" in text)
        // One JSON line each for the capture, the single module and the single scoped module of
        // the single app gives three, in that order.
        val json = text.lines().filter { it.startsWith("{\"type\":\"capture\"") || it.startsWith("{\"type\":\"module\"") || it.startsWith("{\"type\":\"scope\"") }
        assertEquals(3, json.size)
        assertTrue(json[0], "\"selectedModulePackages\":[\"com.example.module\"]" in json[0])
        assertTrue(json[1], "\"versionCode\":20" in json[1])
        assertTrue(json[2], "\"appPackageName\":\"com.example.app\"" in json[2] && "\"enabledForApp\":true" in json[2])
        // The probe logged before the export must appear after the "Recent application logs"
        // heading.
        assertTrue(text.substringAfter("Recent application logs").contains("export_probe"))
    }
}
