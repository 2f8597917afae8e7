/*
 * Watches how responsive an Android UI is by timing frames through FrameMetrics listeners,
 * catching main-thread stalls with a watchdog on a background HandlerThread, flagging late input
 * events and timing named blocks of UI work. start creates the worker thread, registers the first
 * window and launches the watchdog, and stop undoes these steps before posting one last summary to
 * the worker. Frame callbacks run on the worker and feed frameStats, while measure keeps per-stage
 * peaks in a map guarded by its own lock; summary joins the two. The watchdog reads the volatile
 * active* fields that measure sets, so a stall report names the work running at that moment.
 */
package io.github.rennetor.scopeview

import android.os.Debug
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.SystemClock
import android.view.FrameMetrics
import android.view.View
import android.view.Window
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

internal class UiPerformance {

    // state: 0 = queued, 1 = reported as stalled, 2 = ran on the main thread
    internal class Probe(val queuedAt: Long) {
        /**
         * Moves 0 to 1 when the watchdog reports a stall and to 2 when the main-thread pulse runs,
         * so each probe gives at most one stall report and one recovery log.
         */
        val state = AtomicInteger(0)
    }

    /**
     * Holds the state of one watchdog run; fields are volatile because the worker thread and the
     * main thread both write them.
     */
    internal class WatchSession(val handler: Handler) {
        @Volatile
        var running = true

        @Volatile
        var pending: Probe? = null

        @Volatile
        var nextProbeAt = 0L

        /**
         * Both are assigned in startWatchdog before the watchdog is first posted.
         */
        lateinit var watchdog: Runnable
        lateinit var pulse: Runnable
    }

    /**
     * Aggregate for one stage, read and written only inside synchronized(work).
     */
    private class UiWork {
        var calls = 0L
        var peakNs = 0L
        var peakModule: String? = null
        var peakApp: String? = null
        var peakScreen: String = "background"
        var peakOperation: OperationContextToken? = null
        var lastWarningAt = 0L
    }

    private var thread: HandlerThread? = null
    private var worker: Handler? = null
    private val mainHandler = Handler(Looper.getMainLooper())
    private val frameStats = UiFrameStats()
    private val windows = ConcurrentHashMap<Window, String>()
    /**
     * Keeps stages in first-seen order for summary; measure caps it at 32 names plus "other".
     */
    private val work = LinkedHashMap<String, UiWork>()
    private var lastSummaryAt = 0L
    /**
     * Written only by the frame listener, which runs on the worker thread.
     */
    private var lastSlowFrameLogAt = 0L
    @Volatile
    private var sampledSlowFrames = 0L

    @Volatile
    private var running = false
    private var watchSession: WatchSession? = null
    @Volatile
    private var activeStage = "idle"
    @Volatile
    private var activeOperation: OperationContextToken? = null

    @Volatile
    private var activeModule: String? = null

    @Volatile
    private var activeApp: String? = null

    private val stalls = AtomicLong(0)

    private val longestStallMs = AtomicLong(0)

    @Volatile
    var context = "screen=starting"

    /**
     * Runs on the worker handler given at registration, not on the main thread.
     */
    private val listener = Window.OnFrameMetricsAvailableListener { window, metrics, dropped ->
        val total = metrics.getMetric(FrameMetrics.TOTAL_DURATION)
        val deadline = metrics.getMetric(FrameMetrics.DEADLINE)
        val firstDraw = metrics.getMetric(FrameMetrics.FIRST_DRAW_FRAME) == 1L
        val intendedVsync = metrics.getMetric(FrameMetrics.INTENDED_VSYNC_TIMESTAMP)
        val vsync = metrics.getMetric(FrameMetrics.VSYNC_TIMESTAMP)
        // Delay between the intended and the actual vsync, -1 when unknown
        val dispatchDelay = if (intendedVsync >= 0L && vsync >= 0L) {
            (vsync - intendedVsync).coerceAtLeast(0L)
        } else {
            -1L
        }
        // The result of frameStats.record decides below whether a summary may be logged.
        val recorded = frameStats.record(total, deadline, firstDraw, dropped)
        val now = SystemClock.elapsedRealtime()
        // Thresholds are in ns: a frame of 120_000_000 total (logged as total_ms=120.0) or a 100
        // ms vsync delay is sampled, at most one log per second across all windows.
        if (
            (total >= 100_000_000L || dispatchDelay >= 100_000_000L) &&
            now - lastSlowFrameLogAt >= 1_000L
        ) {
            lastSlowFrameLogAt = now
            sampledSlowFrames++
            val name = windows[window] ?: "detached"
            AppLog.w(
                "ui_frame_slow",
                "$context stage=frame_pipeline module_package=unattributed window=$name " +
                    "total_ms=${total.millis()} deadline_ms=${deadline.millis()} " +
                    "dispatch_delay_ms=${dispatchDelay.millis()} first_draw=$firstDraw " +
                    "input_ms=${metrics.getMetric(FrameMetrics.INPUT_HANDLING_DURATION).millis()} " +
                    "layout_ms=${metrics.getMetric(FrameMetrics.LAYOUT_MEASURE_DURATION).millis()} " +
                    "draw_ms=${metrics.getMetric(FrameMetrics.DRAW_DURATION).millis()} " +
                    "gpu_ms=${metrics.getMetric(FrameMetrics.GPU_DURATION).millis()} " +
                    "dropped_reports=$dropped gc_count=" +
                    (Debug.getRuntimeStat("art.gc.gc-count") ?: "unavailable")
            )
        }
        // Logs a periodic summary at most every 5 s, and only when the record call returned a
        // positive value.
        if (recorded > 0 && now - lastSummaryAt >= 5_000L) {
            lastSummaryAt = now
            AppLog.i("ui_frame_summary", summary())
        }
    }

    fun start(window: Window) {
        // A second start is a no-op until stop clears thread.
        if (thread != null) return
        val created = HandlerThread("scopeview-frame-metrics").apply { start() }
        thread = created
        val activeWorker = Handler(created.looper)
        worker = activeWorker
        running = true
        // running and worker must be set first, because trackWindow ignores windows before then.
        trackWindow(window, "main")
        startWatchdog(activeWorker)
        AppLog.i("ui_frame_monitor_start", context)
    }

    /**
     * Example: a probe is queued at t=0 and the main thread is blocked until t=1300. The watchdog
     * reports a stall at t=250 (waiting_ms=250) and polls again at 1250 without repeating it,
     * because the CAS fails. The pulse at 1300 logs stalled_ms=1300 and sets the next probe for
     * 2300.
     */
    private fun startWatchdog(activeWorker: Handler) {
        val session = WatchSession(activeWorker)
        session.pulse = Runnable {
            if (!session.running) return@Runnable
            val probe = session.pending ?: return@Runnable
            session.pending = null
            session.nextProbeAt = SystemClock.uptimeMillis() + 1_000L
            // getAndSet rather than a plain check, so a watchdog CAS from 0 fails once the pulse
            // has run and a stall is never reported for a probe already answered.
            if (probe.state.getAndSet(2) != 1) return@Runnable
            val waited = SystemClock.uptimeMillis() - probe.queuedAt
            longestStallMs.updateAndGet { maxOf(it, waited) }
            AppLog.w("ui_main_recovered", "$context stalled_ms=$waited")
        }
        session.watchdog = object : Runnable {
            override fun run() {
                if (!session.running) return
                val now = SystemClock.uptimeMillis()
                val probe = session.pending
                // With no probe pending, a new one is queued once nextProbeAt is reached and
                // checked 250 ms later; before then, the watchdog sleeps until nextProbeAt, at
                // least 1 ms.
                val nextIn = if (probe == null) {
                    if (now >= session.nextProbeAt) {
                        session.pending = Probe(now)
                        session.nextProbeAt = now + 1_000L
                        mainHandler.post(session.pulse)
                        250L
                    } else {
                        (session.nextProbeAt - now).coerceAtLeast(1L)
                    }
                } else {
                    val waited = now - probe.queuedAt
                    if (
                        waited >= 250L &&
                        session.running &&
                        probe.state.compareAndSet(0, 1)
                    ) {
                        stalls.incrementAndGet()
                        longestStallMs.updateAndGet { maxOf(it, waited) }
                        // The main thread's stack is read from the worker; only its top 8 frames
                        // are kept.
                        val stack = Looper.getMainLooper().thread.stackTrace
                            .take(8)
                            .joinToString(" <- ")
                        // Logged under the operation set by the current measure call, so the stall
                        // is tied to that operation.
                        AppLog.withOperation(activeOperation, "main_stall") {
                            AppLog.w(
                                "ui_main_stall",
                                "$context stage=$activeStage " +
                                    "module_package=${activeModule ?: "none"} " +
                                    "app_package=${activeApp ?: "none"} " +
                                    "waiting_ms=$waited stack=$stack"
                            )
                        }
                    }
                    // Once a probe is pending, the watchdog checks once a second until the pulse
                    // clears it.
                    1_000L
                }
                session.handler.postDelayed(this, nextIn)
            }
        }
        watchSession = session
        activeWorker.post(session.watchdog)
    }

    /**
     * Does nothing before start or after stop, for null or already tracked windows; if
     * registration throws, the error is logged and the window is not added to windows.
     */
    fun trackWindow(window: Window?, name: String) {
        val activeWorker = worker ?: return
        if (window == null || !running || windows.containsKey(window)) return
        try {
            window.addOnFrameMetricsAvailableListener(listener, activeWorker)
            windows[window] = name
        } catch (throwable: Exception) {
            AppLog.e("ui_frame_monitor_failed", "window=$name", throwable)
        }
    }

    /**
     * The listener is removed only when the window was in windows, so unknown windows are ignored.
     */
    fun untrackWindow(window: Window?) {
        if (window != null && windows.remove(window) != null) {
            window.removeOnFrameMetricsAvailableListener(listener)
        }
    }

    /**
     * Clearing session.running first makes any watchdog or pulse that is already queued return at
     * once.
     */
    fun stop() {
        val current = thread ?: return
        running = false
        watchSession?.let { session ->
            session.running = false
            session.handler.removeCallbacks(session.watchdog)
            mainHandler.removeCallbacks(session.pulse)
            session.pending = null
        }
        watchSession = null
        // Iterates a copy of the keys because untrackWindow removes entries from windows.
        windows.keys.toList().forEach { untrackWindow(it) }
        // Posted before quitSafely, which still delivers messages that are already due, so the
        // final summary runs on the worker.
        worker?.post { AppLog.i("ui_frame_summary", summary()) }
        current.quitSafely()
        thread = null
        worker = null
    }

    fun recordInput(action: Int, eventUptimeMillis: Long) {
        // Queue delay is the gap from the event's uptime to now, clamped at 0; 32 ms or more is
        // logged.
        val queue = (SystemClock.uptimeMillis() - eventUptimeMillis).coerceAtLeast(0L)
        if (queue >= 32L) {
            AppLog.w("ui_input_delayed", "$context action=$action queue_ms=$queue")
        }
    }

    /**
     * Runs a click handler inside a ui_click operation whose module and app subjects come from
     * tags on the view or its ancestors; the handler is timed through measure, and the end log is
     * written even if it throws.
     */
    fun <T> action(name: String, view: View? = null, block: () -> T): T =
        AppLog.withOperation("ui_click") {
            AppLog.withSubject(
                modulePackageName = viewSubject(view, R.id.diagnostic_module_package),
                appPackageName = viewSubject(view, R.id.diagnostic_app_package)
            ) {
                val start = SystemClock.uptimeMillis()
                val root = view?.rootView
                AppLog.i("ui_action_start", "$context action=$name")
                try {
                    measure("click_handler", block)
                } finally {
                    AppLog.i(
                        "ui_action_end",
                        "$context action=$name handler_ms=${SystemClock.uptimeMillis() - start}"
                    )
                    // Captured here because the posted frame callback runs outside this
                    // withOperation scope.
                    val operation = AppLog.captureOperation()
                    // Only an attached root gets the callback; it logs the time from click start
                    // to the next animation frame.
                    if (root != null && root.isAttachedToWindow) {
                        root.postOnAnimation {
                            AppLog.withOperation(operation, "frame_callback") {
                                AppLog.i(
                                    "ui_action_frame_callback",
                                    "$context action=$name callback_wait_ms=" +
                                        "${SystemClock.uptimeMillis() - start}"
                                )
                            }
                        }
                    }
                }
            }
        }

    fun <T> measure(stage: String, block: () -> T): T =
        measure(stage, null, null, block)

    /**
     * Saves the active* fields and restores them afterwards so nested calls stack correctly. Each
     * call records wall time and thread CPU time for its stage.
     */
    fun <T> measure(
        stage: String,
        modulePackageName: String?,
        appPackageName: String?,
        block: () -> T
    ): T {
        val wallStart = SystemClock.elapsedRealtimeNanos()
        val cpuStart = Debug.threadCpuTimeNanos()
        val previousStage = activeStage
        val previousOperation = activeOperation
        val previousModule = activeModule
        val previousApp = activeApp
        val operation = AppLog.captureOperation()
        // An explicit argument wins, then an enclosing measure, then the operation: measure("x",
        // null, "app.b") inside an outer module "mod.a" runs with module "mod.a" and app "app.b".
        val module = modulePackageName ?: activeModule ?: operation?.modulePackageName
        val app = appPackageName ?: activeApp ?: operation?.appPackageName
        val screen = operation?.screen ?: AppLog.getScreenContext()
        activeStage = stage
        activeOperation = operation
        activeModule = module
        activeApp = app
        try {
            // The finally block restores the fields and records timing even when block throws.
            return block()
        } finally {
            activeStage = previousStage
            activeOperation = previousOperation
            activeModule = previousModule
            activeApp = previousApp
            val wall = SystemClock.elapsedRealtimeNanos() - wallStart
            val cpu = Debug.threadCpuTimeNanos() - cpuStart
            val now = SystemClock.elapsedRealtime()
            val shouldWarn = synchronized(work) {
                // Once 32 different stages exist, any new stage name is counted under "other", so
                // a 33rd name shares one entry.
                val stored = if (stage in work || work.size < 32) stage else "other"
                val item = work.getOrPut(stored) { UiWork() }
                item.calls++
                if (wall > item.peakNs) {
                    item.peakNs = wall
                    item.peakModule = module
                    item.peakApp = app
                    item.peakScreen = screen
                    item.peakOperation = operation
                }
                // 32 ms in ns; each stage warns at most once per second.
                val warn = wall >= 32_000_000L && now - item.lastWarningAt >= 1_000L
                if (warn) item.lastWarningAt = now
                warn
            }
            if (shouldWarn) {
                AppLog.w(
                    "ui_work_slow",
                    "$context stage=$stage module_package=${module ?: "none"} " +
                        "app_package=${app ?: "none"} " +
                        "elapsed_ms=${wall / 1_000_000.0} cpu_ms=${cpu / 1_000_000.0}"
                )
            }
        }
    }

    fun summary(): String {
        val frame = frameStats.snapshot()
        // Copies the entries into snapshots while holding the lock; formatting happens after it is
        // released.
        val stageText = synchronized(work) {
            work.map {
                UiStageSnapshot(
                    it.key,
                    it.value.calls,
                    it.value.peakNs,
                    it.value.peakModule,
                    it.value.peakApp,
                    it.value.peakScreen,
                    it.value.peakOperation?.id
                )
            }
        }.joinToString(" ") {
            "${it.name}_calls=${it.calls} ${it.name}_peak_ms=${it.peakNs / 1_000_000.0} " +
                "${it.name}_peak_context=${LogFormatting.sanitize(
                    "[screen=${it.screen} " +
                        "module=${it.module ?: "none"} " +
                        "app=${it.app ?: "none"} " +
                        "op_id=${it.operationId ?: "none"}]",
                    900
                )}"
        }
        return "$context frames=${frame.frames} janky_frames=${frame.jankyFrames} " +
            "first_draw_frames=${frame.firstDrawFrames} unknown_deadlines=${frame.unknownDeadlines} " +
            "dropped_reports=${frame.droppedReports} frame_avg_ms=${frame.averageNs / 1_000_000.0} " +
            "frame_max_ms=${frame.maxNs / 1_000_000.0} " +
            "sampled_slow_frames=$sampledSlowFrames " +
            "main_stalls=${stalls.get()} main_stall_max_ms=${longestStallMs.get()} $stageText"
    }

    private data class UiStageSnapshot(
        val name: String,
        val calls: Long,
        val peakNs: Long,
        val module: String?,
        val app: String?,
        val screen: String,
        val operationId: String?
    )

    /**
     * A negative value such as the -1 dispatch delay becomes "unavailable"; otherwise ns are shown
     * as ms, for example 16_000_000 gives "16.0".
     */
    private fun Long.millis(): String =
        if (this < 0L) "unavailable" else (this / 1_000_000.0).toString()

    /**
     * Walks up the view's parents and returns the first String tag stored under key, or null if
     * none is found.
     */
    private fun viewSubject(view: View?, key: Int): String? {
        var current = view
        while (current != null) {
            (current.getTag(key) as? String)?.let { return it }
            current = current.parent as? View
        }
        return null
    }

}
