package io.github.rennetor.scopeview

import android.util.Log
import java.io.File
import java.nio.charset.StandardCharsets
import java.time.Instant
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong

/**
 * The app's log: each record goes to logcat at once and, through a bounded queue drained by one
 * writer thread, to current.log/previous.log under the files folder. Records carry the calling
 * thread's operation context (OperationContextScope), so work handed to another thread logs under
 * the same op_id.
 */
internal object AppLog {
    private const val TAG = "ScopeView"
    private const val LOG_DIRECTORY = "logs"
    private const val LOG_FILE_BYTES = 512 * 1024
    private const val QUEUE_CAPACITY = 2048

    // Once the queue holds QUEUE_CAPACITY - 256 records, only warnings and errors get in.
    private const val QUEUE_RESERVED_FOR_WARNINGS = 256
    private const val WRITE_BATCH = 256
    private const val FLUSH_TIMEOUT_MS = 5_000L
    private const val EVENT_MAX_CHARS = 120
    private const val BACKGROUND_SCREEN = "background"

    private class Record(
        val sequence: Long,
        val timeMillis: Long,
        val priority: Int,
        val line: String,
    )

    private val operations = OperationContextScope { UUID.randomUUID().toString().take(8) }

    private val queue = BoundedLogBuffer<Record>(
        capacity = QUEUE_CAPACITY,
        reservedSlots = QUEUE_RESERVED_FOR_WARNINGS,
        priorityOf = { it.priority },
        sequenceOf = { it.sequence },
        preferredPriority = Log.WARN,
    )

    // A record's sequence number is taken and the record offered under one lock, so the queue
    // holds records in sequence order and a flush up to a sequence number misses none before it.
    private val offerLock = Any()
    private var lastSequence = 0L

    // Guards writing and the writer's wait; snapshotLogs waits on it for the flush.
    private val writerLock = Object()
    private var writing = false
    private var writerThread: Thread? = null

    @Volatile
    private var store: LogFileStore? = null

    @Volatile
    private var storeMaxFileBytes = LOG_FILE_BYTES

    @Volatile
    private var debugEnabled = false

    @Volatile
    private var screenContext = BACKGROUND_SCREEN

    private val writeFailures = AtomicLong(0)

    /**
     * Called by ScopeViewApplication before any component logs. Records logged earlier wait in the
     * queue and are written once the writer starts.
     */
    fun initialize(filesDir: File, debug: Boolean, maxFileBytes: Int = LOG_FILE_BYTES) {
        debugEnabled = debug
        synchronized(writerLock) {
            storeMaxFileBytes = maxFileBytes
            store = LogFileStore(File(filesDir, LOG_DIRECTORY), maxFileBytes)
            if (writerThread == null) {
                writerThread = Thread(::writeLoop, "AppLogWriter").apply {
                    isDaemon = true
                    start()
                }
            }
            writerLock.notifyAll()
        }
    }

    fun i(event: String, message: String = "") = log(Log.INFO, event, message, null)

    fun w(event: String, message: String) = log(Log.WARN, event, message, null)

    fun e(event: String, message: String, throwable: Throwable? = null) =
        log(Log.ERROR, event, message, throwable)

    fun isDebugEnabled(): Boolean = debugEnabled

    fun d(event: String, message: String) = log(Log.DEBUG, event, message, null)

    fun sanitize(value: String, maxChars: Int = LogFormatting.DEFAULT_MAX_CHARS): String =
        LogFormatting.sanitize(value, maxChars)

    /** Starts a root operation, or extends the current one's path when one is active. */
    fun <T> withOperation(name: String, block: () -> T): T =
        operations.withOperation(name, screenContext) { block() }

    /** As [withOperation], with the module the operation works on as its subject. */
    fun <T> withOperation(name: String, modulePackageName: String?, block: () -> T): T =
        operations.withOperation(name, screenContext) {
            operations.withSubject(null, modulePackageName, null, block)
        }

    /** Continues a token captured on another thread; without one a new root operation starts. */
    fun <T> withOperation(token: OperationContextToken?, path: String, block: () -> T): T =
        operations.withCaptured(token, path) { block() }

    fun captureOperation(): OperationContextToken? = operations.capture()

    fun <T> withSubject(
        screen: String? = null,
        modulePackageName: String? = null,
        appPackageName: String? = null,
        block: () -> T,
    ): T = operations.withSubject(screen, modulePackageName, appPackageName, block)

    fun getScreenContext(): String = screenContext

    /** Set by the UI when the visible page changes; null means no screen is shown. */
    fun setScreenContext(screen: String?) {
        screenContext = screen?.take(80) ?: BACKGROUND_SCREEN
    }

    /**
     * Waits until every record logged before this call is written, then returns both files, oldest
     * line first. Blocks: call it off the main thread.
     */
    @Synchronized
    fun snapshotLogs(): String {
        val activeStore = checkNotNull(store) { "AppLog is not initialized" }
        val through = synchronized(offerLock) { lastSequence }
        // Records up to the barrier may not be evicted for newer ones while the flush runs.
        queue.protectThrough(through)
        try {
            synchronized(writerLock) {
                writerLock.notifyAll()
                val deadline = System.currentTimeMillis() + FLUSH_TIMEOUT_MS
                while (writing || queue.hasRecordAtOrBefore(through)) {
                    val remaining = deadline - System.currentTimeMillis()
                    if (remaining <= 0L) break
                    writerLock.wait(remaining)
                }
            }
        } finally {
            queue.protectThrough(null)
        }
        return (store ?: activeStore).snapshot()
    }

    fun logWriteFailureCount(): Long = writeFailures.get()

    fun logQueueSummary(): String {
        val stats = queue.stats()
        return "persistent_log_queue_capacity=$QUEUE_CAPACITY persistent_log_queued=${stats.queued} " +
            "persistent_log_accepted=${stats.accepted} persistent_log_dropped=${stats.dropped} " +
            "persistent_log_high_water_mark=${stats.highWaterMark}"
    }

    private fun log(priority: Int, event: String, message: String, throwable: Throwable?) {
        val text = buildString {
            append(LogFormatting.sanitize(event, EVENT_MAX_CHARS))
            append(" thread=").append(LogFormatting.sanitize(Thread.currentThread().name, 80))
            operations.current()?.let { operation ->
                append(" op_id=").append(operation.id)
                append(" op=").append(operation.path)
                operation.screen?.let { append(" screen=").append(LogFormatting.sanitize(it, 80)) }
                operation.modulePackageName?.let { append(" module_package=").append(LogFormatting.sanitize(it, 320)) }
                operation.appPackageName?.let { append(" app_package=").append(LogFormatting.sanitize(it, 320)) }
            }
            if (message.isNotEmpty()) append(' ').append(LogFormatting.sanitize(message))
            throwable?.let { append(" error=").append(LogFormatting.throwableSummary(it)) }
        }
        try {
            Log.println(priority, TAG, text)
        } catch (ignored: RuntimeException) {
            // Logcat is a second copy; the file record below is the one exports read.
        }
        val timeMillis = System.currentTimeMillis()
        synchronized(offerLock) {
            val sequence = ++lastSequence
            queue.offer(Record(sequence, timeMillis, priority, text))
        }
        synchronized(writerLock) { writerLock.notifyAll() }
    }

    private fun writeLoop() {
        while (true) {
            synchronized(writerLock) {
                while (store == null || queue.isEmpty()) writerLock.wait()
                writing = true
            }
            try {
                val batch = queue.drain(WRITE_BATCH)
                if (batch.isNotEmpty()) write(batch)
            } finally {
                synchronized(writerLock) {
                    writing = false
                    writerLock.notifyAll()
                }
            }
        }
    }

    private fun write(batch: List<Record>) {
        val activeStore = store ?: return
        val maxBytes = storeMaxFileBytes
        val lines = batch.map { record ->
            fitLine(
                "${Instant.ofEpochMilli(record.timeMillis)} ${levelName(record.priority)} " +
                    "seq=${record.sequence} ${record.line}",
                maxBytes,
            )
        }
        try {
            activeStore.appendBatch(lines)
        } catch (error: Exception) {
            // The batch is lost; the count is reported in the export header.
            writeFailures.incrementAndGet()
            try {
                Log.w(TAG, "log_write_failed reason=${error.javaClass.simpleName}")
            } catch (ignored: RuntimeException) {
            }
        }
    }

    /**
     * LogFileStore refuses a whole batch from a line longer than a file, so such a line is cut to
     * fit (with its newline) and ends in "…".
     */
    private fun fitLine(line: String, maxFileBytes: Int): String {
        val limit = maxFileBytes - 1
        if (line.length * 3 <= limit || line.toByteArray(StandardCharsets.UTF_8).size <= limit) return line
        val budget = limit - "…".toByteArray(StandardCharsets.UTF_8).size
        var bytes = 0
        var end = 0
        while (end < line.length) {
            val codePoint = line.codePointAt(end)
            val size = when {
                codePoint < 0x80 -> 1
                codePoint < 0x800 -> 2
                codePoint < 0x10000 -> 3
                else -> 4
            }
            if (bytes + size > budget) break
            bytes += size
            end += Character.charCount(codePoint)
        }
        return line.substring(0, end) + "…"
    }

    private fun levelName(priority: Int): String = when (priority) {
        Log.DEBUG -> "D"
        Log.INFO -> "I"
        Log.WARN -> "W"
        Log.ERROR -> "E"
        else -> priority.toString()
    }
}
