/*
 * Runs reinstalls of one or more installed packages: each is uninstalled (by root, or by handing
 * an action to the caller) and then installed from a verified APK, by root or by the system
 * installer. Every step saves a ModuleReinstallCheckpoint through ModuleReinstallStore before
 * publishing it, so restore and reconcile can resume from whatever is actually installed. Public
 * calls do not run work directly but queue blocks through execute, counted in pendingWork, and
 * failures inside a block turn into published issues. A single package lane is held through
 * reserve and release from start until finish. Later batch entries wait in approvedQueue until
 * completed() moves to the next one.
 */
package io.github.rennetor.scopeview.data

import android.content.Context
import io.github.rennetor.scopeview.AppLog
import io.github.rennetor.scopeview.domain.InstalledModule
import io.github.rennetor.scopeview.domain.ModuleReinstallCheckpoint
import io.github.rennetor.scopeview.domain.ModuleReinstallIssue
import io.github.rennetor.scopeview.domain.ModuleReinstallPhase
import io.github.rennetor.scopeview.domain.ModuleReinstallRequest
import io.github.rennetor.scopeview.domain.ReleaseVersionPolicy
import java.util.ArrayDeque
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * execute runs each queued block, possibly on another thread. reserve and release take and give
 * back the shared package lane. uninstall and preflight use the root implementations unless others
 * are passed in.
 */
class ModuleReinstallManager(
    context: Context,
    private val execute: (() -> Unit) -> Unit,
    private val reserve: (String) -> Boolean,
    private val release: (String) -> Unit,
    private val onChange: (ModuleReinstallStatus?) -> Unit,
    private val onInstalled: (String) -> Unit,
    private val uninstall: (ModuleReinstallRequest) -> RootModuleUninstallResult =
        RootModuleUninstaller(context)::uninstall,
    private val preflight: (ModuleReinstallRequest) -> ReplacementPreflight =
        RootReplacementPreflight(context)::check
) {
    /**
     * The store and the installer are both built from the application context, not from the
     * context that was passed in.
     */
    private val context = context.applicationContext
    private val store = ModuleReinstallStore(this.context)
    private val installer = RootApkInstaller(this.context)
    /**
     * Counts dispatched blocks. Each block adds one and runBlock's finally removes it, so observe
     * and startBatch can check whether the manager is idle.
     */
    private val pendingWork = AtomicInteger(0)
    private val closed = AtomicBoolean(false)
    private val restored = AtomicBoolean(false)
    /**
     * Guards only action, which takeAction reads and clears from the caller's side.
     */
    private val monitor = Any()
    /**
     * Prepared checkpoints for the batch entries after the first, kept in candidate order.
     */
    private val approvedQueue = ArrayDeque<ModuleReinstallCheckpoint>()
    /**
     * Set by cancel before its block runs, so completed() stops at the current package even while
     * the cancel is still queued.
     */
    private val stopAfterCurrent = AtomicBoolean(false)
    @Volatile
    private var checkpoint: ModuleReinstallCheckpoint? = null
    private var action: ModuleReinstallAction? = null
    /**
     * The request id of an uninstall handed to the caller. uninstallReturned trusts a confirmation
     * only while it still matches.
     */
    private var liveUninstallId: String? = null
    private var reservedPackage: String? = null
    private var lastStatus: ModuleReinstallStatus? = null
    /**
     * Batch packages not yet completed. holdLane accepts any of them while the lane is held for
     * another package.
     */
    private var approvedPackages: Set<String> = emptySet()
    private var completedCount: Int = 0
    private var totalCount: Int = 1

    /**
     * Runs at most once and is skipped if any work is pending. It loads the saved checkpoint,
     * treats its package as the only approved one, and reports BUSY if another holder has the
     * lane.
     */
    fun restore() {
        if (!restored.compareAndSet(false, true)) return
        observe {
            val saved = store.read() ?: return@observe
            checkpoint = saved
            approvedPackages = setOf(saved.request.packageName)
            if (!holdLane(saved.request.packageName)) {
                change(saved, issue = ModuleReinstallIssue.BUSY)
                return@observe
            }
            reconcile(saved)
        }
    }

    fun start(module: InstalledModule, apk: VerifiedApk): Boolean =
        startBatch(listOf(ModuleReinstallCandidate(module, apk)))

    /**
     * Rejects empty lists, duplicate packages (for example two candidates for one package give a
     * set of size 1 against 2), and any checkpoint still in progress.
     */
    fun startBatch(candidates: List<ModuleReinstallCandidate>): Boolean {
        if (candidates.isEmpty()) return false
        if (candidates.map { it.module.packageName }.toSet().size != candidates.size) return false
        if (closed.get() || checkpoint?.phase !in listOf(null, ModuleReinstallPhase.COMPLETE, ModuleReinstallPhase.CANCELLED)) return false
        // Moving the counter from 0 to 1 fails if any block is pending, so two starts cannot
        // overlap. The dispatched block's finally gives this count back.
        if (!pendingWork.compareAndSet(0, 1)) return false
        // If the lane is refused, the count just taken is handed back, because no block will run
        // to do it.
        if (!holdLane(candidates.first().module.packageName)) {
            pendingWork.decrementAndGet()
            return false
        }
        checkpoint = null
        lastStatus = null
        liveUninstallId = null
        approvedQueue.clear()
        approvedPackages = candidates.map { it.module.packageName }.toSet()
        stopAfterCurrent.set(false)
        completedCount = 0
        totalCount = candidates.size
        synchronized(monitor) { action = null }
        // A busy status with no checkpoint is shown while the APKs are prepared on the worker.
        publish(ModuleReinstallStatus(null, busy = true))
        dispatch {
            // If prepare throws, runBlock finds checkpoint still null and ends approval, which
            // frees the lane.
            val prepared = candidates.map { store.prepare(it.module, it.apk) }
            val saved = prepared.first()
            approvedQueue.addAll(prepared.drop(1))
            checkpoint = saved
            ActiveApkFiles.set(this, candidates.map { it.apk.file }.toSet())
            store.save(saved)
            uninstallRoot(saved)
        }
        return true
    }

    /**
     * Hands the pending action to the caller once and clears it, so a handoff cannot be launched
     * twice.
     */
    fun takeAction(): ModuleReinstallAction? = synchronized(monitor) {
        action.also { action = null }
    }

    /**
     * Ignores callbacks for another request or for any phase other than waiting for uninstall or
     * ready to install.
     */
    fun uninstallReturned(requestId: String, confirmed: Boolean) = work {
        val current = checkpoint ?: return@work
        if (current.request.id != requestId || current.phase !in listOf(
                ModuleReinstallPhase.WAITING_UNINSTALL,
                ModuleReinstallPhase.READY_INSTALL
            )
        ) return@work
        // Clearing liveUninstallId means a repeated callback cannot trigger a second automatic
        // install.
        val uninstallConfirmed = confirmed && liveUninstallId == requestId
        liveUninstallId = null
        val installed = store.installedVersion(current.request.packageName)
        // The target version present means done. Any other version present means the uninstall did
        // not happen, so the request is cancelled. If the package is absent, it moves to
        // READY_INSTALL and installs by root only after a confirmed uninstall.
        when {
            installed != null && ReleaseVersionPolicy.sameVersion(installed, current.request.target) ->
                completed(current)
            installed != null -> finish(
                current,
                ModuleReinstallPhase.CANCELLED,
                ModuleReinstallIssue.UNINSTALL_CANCELLED
            )
            else -> {
                val saved = current.copy(phase = ModuleReinstallPhase.READY_INSTALL)
                store.save(saved)
                checkpoint = saved
                if (uninstallConfirmed && !closed.get()) installRoot(saved) else change(saved)
            }
        }
    }

    /**
     * Skipped while any block is pending, so it never races an install or uninstall in progress.
     */
    fun onResume() = observe {
        val saved = checkpoint ?: return@observe
        reconcile(saved)
    }

    /**
     * Manual uninstall path. An absent package jumps to READY_INSTALL. Otherwise the original
     * version must still be present and the APK must validate, and a preflight issue is thrown
     * unless allowUnverified permits it.
     */
    fun continueUninstall(allowUnverified: Boolean = false) = work {
        val current = checkpoint ?: return@work
        if (current.phase != ModuleReinstallPhase.WAITING_UNINSTALL) return@work
        if (!holdLane(current.request.packageName)) throw ReinstallValidationException(ModuleReinstallIssue.BUSY)
        val installed = store.installedVersion(current.request.packageName)
        if (installed == null) {
            val ready = current.copy(phase = ModuleReinstallPhase.READY_INSTALL)
            store.save(ready)
            change(ready)
            return@work
        }
        if (!ReleaseVersionPolicy.sameVersion(installed, current.request.original)) {
            throw ReinstallValidationException(ModuleReinstallIssue.CURRENT_VERSION_CHANGED)
        }
        store.validateApk(current.request)
        preflight(current.request).issue(allowUnverified)?.let {
            throw ReinstallValidationException(it)
        }
        uninstallHandoff(current)
    }

    fun continueRootInstall() = work {
        val current = checkpoint ?: return@work
        if (current.phase == ModuleReinstallPhase.READY_INSTALL) installRoot(current)
    }

    fun retryRootUninstall() = work {
        checkpoint?.takeIf { it.phase == ModuleReinstallPhase.WAITING_UNINSTALL }?.let(::uninstallRoot)
    }

    /**
     * Needs install permission and an absent package. It then queues an action carrying the
     * validated APK for the caller to launch.
     */
    fun useSystemInstaller() = work {
        val current = checkpoint ?: return@work
        if (current.phase != ModuleReinstallPhase.READY_INSTALL) return@work
        if (!holdLane(current.request.packageName)) throw ReinstallValidationException(ModuleReinstallIssue.BUSY)
        if (!SystemApkInstaller.canInstall(context)) {
            throw ReinstallValidationException(ModuleReinstallIssue.PERMISSION_REQUIRED)
        }
        if (store.installedVersion(current.request.packageName) != null) {
            throw ReinstallValidationException(ModuleReinstallIssue.CURRENT_VERSION_CHANGED)
        }
        val apk = store.validateApk(current.request)
        val saved = current.copy(phase = ModuleReinstallPhase.SYSTEM_INSTALLING)
        store.save(saved)
        synchronized(monitor) { action = ModuleReinstallAction(saved.request, apk, false) }
        change(saved)
    }

    /**
     * Only SYSTEM_INSTALLING is rolled back, to READY_INSTALL. Every other phase is saved
     * unchanged with the issue attached.
     */
    fun handoffFailed(issue: ModuleReinstallIssue) = work {
        val current = checkpoint ?: return@work
        liveUninstallId = null
        val phase = if (current.phase == ModuleReinstallPhase.SYSTEM_INSTALLING) {
            ModuleReinstallPhase.READY_INSTALL
        } else current.phase
        val saved = current.copy(phase = phase)
        store.save(saved)
        change(saved, issue = issue)
    }

    /**
     * Called with no checkpoint, for example while a batch is still being prepared, it clears the
     * store and publishes null.
     */
    fun cancel() {
        stopAfterCurrent.set(true)
        work {
            val current = checkpoint
            if (current?.phase in listOf(ModuleReinstallPhase.COMPLETE, ModuleReinstallPhase.CANCELLED)) return@work
            synchronized(monitor) { action = null }
            if (current != null) finish(current, ModuleReinstallPhase.CANCELLED) else {
                store.clear()
                endApproval()
                publish(null)
            }
        }
    }

    /**
     * Runs on the caller's thread and calls onChange directly, so lastStatus keeps the finished
     * status.
     */
    fun dismissFinished() {
        if (checkpoint?.phase in listOf(ModuleReinstallPhase.COMPLETE, ModuleReinstallPhase.CANCELLED)) {
            checkpoint = null
            onChange(null)
        }
    }

    /**
     * After this, queued blocks are skipped in runBlock and publish stops calling onChange.
     */
    fun close() {
        closed.set(true)
        liveUninstallId = null
        synchronized(monitor) { action = null }
        ActiveApkFiles.remove(this)
    }

    /**
     * Saves the checkpoint first, so that after a restart reconcile can tell whether the uninstall
     * took place.
     */
    private fun uninstallHandoff(current: ModuleReinstallCheckpoint) {
        if (closed.get()) return
        store.save(current)
        liveUninstallId = current.request.id
        synchronized(monitor) {
            action = ModuleReinstallAction(current.request, null, true)
        }
        change(current)
    }

    /**
     * Returns if current is no longer the live checkpoint in WAITING_UNINSTALL, so a stale retry
     * or a queued batch entry that has been replaced does nothing.
     */
    private fun uninstallRoot(current: ModuleReinstallCheckpoint) {
        if (closed.get() || checkpoint?.request?.id != current.request.id ||
            checkpoint?.phase != ModuleReinstallPhase.WAITING_UNINSTALL
        ) return
        if (!holdLane(current.request.packageName)) throw ReinstallValidationException(ModuleReinstallIssue.BUSY)
        val existing = store.installedVersion(current.request.packageName)
        if (existing != null && ReleaseVersionPolicy.sameVersion(existing, current.request.target)) {
            completed(current)
            return
        }
        // A version that is neither the original nor the target means the package changed outside
        // this flow.
        if (existing != null && !ReleaseVersionPolicy.sameVersion(existing, current.request.original)) {
            throw ReinstallValidationException(ModuleReinstallIssue.CURRENT_VERSION_CHANGED)
        }
        store.validateApk(current.request)
        if (existing != null) {
            preflight(current.request).issue()?.let { throw ReinstallValidationException(it) }
            val uninstalling = current.copy(phase = ModuleReinstallPhase.ROOT_UNINSTALLING)
            store.save(uninstalling)
            change(uninstalling, busy = true)
            // The result is not trusted on its own. Success is decided by checking again whether
            // the package is still installed.
            val result = uninstall(current.request)
            if (store.installedVersion(current.request.packageName) != null) {
                val waiting = current.copy(phase = ModuleReinstallPhase.WAITING_UNINSTALL)
                store.save(waiting)
                // The package is still present, so the state goes back to waiting. A non-Failure
                // result is reported as NOT_CONFIRMED.
                change(
                    waiting,
                    issue = ModuleReinstallIssue.UNINSTALL_FAILED,
                    uninstallFailure = result as? RootModuleUninstallResult.Failure
                        ?: RootModuleUninstallResult.Failure(RootModuleUninstallResult.Reason.NOT_CONFIRMED)
                )
                return
            }
        }
        // This point is reached when the package was absent from the start or the root uninstall
        // removed it.
        val ready = current.copy(phase = ModuleReinstallPhase.READY_INSTALL)
        store.save(ready)
        checkpoint = ready
        installRoot(ready)
    }

    private fun installRoot(current: ModuleReinstallCheckpoint) {
        if (closed.get()) return
        if (!holdLane(current.request.packageName)) throw ReinstallValidationException(ModuleReinstallIssue.BUSY)
        val existing = store.installedVersion(current.request.packageName)
        // Anything already installed must be the target version, which counts as done. Any other
        // version throws.
        if (existing != null) {
            if (!ReleaseVersionPolicy.sameVersion(existing, current.request.target)) {
                throw ReinstallValidationException(ModuleReinstallIssue.CURRENT_VERSION_CHANGED)
            }
            completed(current)
            return
        }
        val apk = store.validateApk(current.request)
        val installing = current.copy(phase = ModuleReinstallPhase.ROOT_INSTALLING)
        store.save(installing)
        change(installing, busy = true)
        // The module record is built from the request, using the original version fields.
        val module = InstalledModule(
            installing.request.packageName,
            installing.request.label,
            installing.request.original.versionName,
            installing.request.original.versionCode,
            null,
            ""
        )
        when (val result = installer.installAfterUninstall(module, apk)) {
            is RootApkInstallResult.Success -> completed(installing)
            is RootApkInstallResult.Failure -> {
                // A failed root install returns to READY_INSTALL and attaches the failure, so
                // continueRootInstall or useSystemInstaller can try again.
                val ready = installing.copy(phase = ModuleReinstallPhase.READY_INSTALL)
                store.save(ready)
                change(ready, failure = result)
            }
        }
    }

    /**
     * Brings a saved checkpoint in line with what is actually installed. Terminal phases are left
     * alone, and the target version present counts as completed.
     */
    private fun reconcile(saved: ModuleReinstallCheckpoint) {
        if (saved.phase in listOf(ModuleReinstallPhase.COMPLETE, ModuleReinstallPhase.CANCELLED)) return
        val existing = store.installedVersion(saved.request.packageName)
        if (existing != null && ReleaseVersionPolicy.sameVersion(existing, saved.request.target)) {
            completed(saved)
            return
        }
        // An uninstall phase with the package still present goes back to waiting.
        // CURRENT_VERSION_CHANGED is flagged only if the present version is not the original.
        if (saved.phase in listOf(
                ModuleReinstallPhase.WAITING_UNINSTALL,
                ModuleReinstallPhase.ROOT_UNINSTALLING
            ) && existing != null
        ) {
            val waiting = saved.copy(phase = ModuleReinstallPhase.WAITING_UNINSTALL)
            store.save(waiting)
            // Earlier issues are carried over only if the last status belongs to the same request.
            val previous = lastStatus?.takeIf { it.checkpoint?.request?.id == saved.request.id }
            change(
                waiting,
                issue = if (!ReleaseVersionPolicy.sameVersion(existing, saved.request.original)) {
                    ModuleReinstallIssue.CURRENT_VERSION_CHANGED
                } else previous?.issue,
                uninstallFailure = previous?.uninstallFailure
            )
            return
        }
        // A present package in an install phase cannot be the target, since that case returned
        // above, so it is flagged as changed.
        if (existing != null) {
            val ready = saved.copy(phase = ModuleReinstallPhase.READY_INSTALL)
            store.save(ready)
            change(ready, issue = ModuleReinstallIssue.CURRENT_VERSION_CHANGED)
            return
        }
        val ready = saved.copy(phase = ModuleReinstallPhase.READY_INSTALL)
        store.save(ready)
        store.validateApk(ready.request)
        // checkNotNull throws if the store has no protected file. runBlock then reports the
        // exception as an issue.
        ActiveApkFiles.set(this, setOf(checkNotNull(store.protectedFile())))
        val previous = lastStatus?.takeIf { it.checkpoint?.request?.id == saved.request.id }
        change(
            ready,
            issue = when {
                // READY_INSTALL keeps its previous issue. An install phase such as ROOT_INSTALLING
                // with the package absent becomes INSTALL_NOT_CONFIRMED. The uninstall phases get
                // no issue.
                saved.phase == ModuleReinstallPhase.READY_INSTALL -> previous?.issue
                saved.phase !in listOf(
                    ModuleReinstallPhase.WAITING_UNINSTALL,
                    ModuleReinstallPhase.ROOT_UNINSTALLING
                ) -> {
                    ModuleReinstallIssue.INSTALL_NOT_CONFIRMED
                }
                else -> null
            },
            failure = if (saved.phase == ModuleReinstallPhase.READY_INSTALL) {
                previous?.installFailure
            } else null
        )
    }

    /**
     * Verifies the target version before counting anything, so a false success throws
     * INSTALL_NOT_CONFIRMED.
     */
    private fun completed(current: ModuleReinstallCheckpoint) {
        val installed = store.installedVersion(current.request.packageName)
        if (installed == null || !ReleaseVersionPolicy.sameVersion(installed, current.request.target)) {
            throw ReinstallValidationException(ModuleReinstallIssue.INSTALL_NOT_CONFIRMED)
        }
        onInstalled(current.request.packageName)
        completedCount += 1
        store.clear(current.request.id)
        approvedPackages = approvedPackages - current.request.packageName
        // In a batch of three, the first completion leaves completedCount at 1 and takes the
        // second entry from the queue, unless a cancel or close came first.
        if (!stopAfterCurrent.get() && approvedQueue.isNotEmpty() && !closed.get()) {
            val next = approvedQueue.removeFirst()
            checkpoint = next
            store.save(next)
            change(next, busy = true)
            // The next uninstall is queued as a new block, so an exception there is reported as a
            // separate status.
            work { uninstallRoot(next) }
        } else {
            finish(current, ModuleReinstallPhase.COMPLETE)
        }
    }

    /**
     * The checkpoint keeps its terminal phase, which lets startBatch accept a new request
     * afterwards.
     */
    private fun finish(
        current: ModuleReinstallCheckpoint,
        phase: ModuleReinstallPhase,
        issue: ModuleReinstallIssue? = null
    ) {
        store.clear(current.request.id)
        liveUninstallId = null
        synchronized(monitor) { action = null }
        endApproval()
        change(current.copy(phase = phase), issue = issue)
    }

    private fun holdLane(packageName: String): Boolean {
        // While a package is held, the same package or any approved one passes without calling
        // reserve again. For a batch A, B with A held, holdLane(B) returns true.
        reservedPackage?.let { return it == packageName || packageName in approvedPackages }
        if (!reserve(packageName)) return false
        reservedPackage = packageName
        return true
    }

    /**
     * release is called only when a package is actually held.
     */
    private fun freeLane() {
        reservedPackage?.let(release)
        reservedPackage = null
    }

    private fun endApproval() {
        approvedQueue.clear()
        approvedPackages = emptySet()
        ActiveApkFiles.remove(this)
        freeLane()
    }

    private fun change(
        saved: ModuleReinstallCheckpoint,
        busy: Boolean = false,
        issue: ModuleReinstallIssue? = null,
        failure: RootApkInstallResult.Failure? = null,
        uninstallFailure: RootModuleUninstallResult.Failure? = null
    ) {
        // Every published state also becomes the in-memory checkpoint.
        checkpoint = saved
        AppLog.i("module_reinstall_state", "package=${saved.request.packageName} phase=${saved.phase} issue=${issue ?: "none"}")
        publish(ModuleReinstallStatus(saved, busy, issue, failure, uninstallFailure))
    }

    /**
     * Each status is stamped with batch progress. lastStatus is updated even after close.
     */
    private fun publish(status: ModuleReinstallStatus?) {
        lastStatus = status?.copy(
            pendingPackages = approvedPackages.toSet(),
            completedCount = completedCount,
            totalCount = totalCount
        )
        if (!closed.get()) onChange(lastStatus)
    }

    /**
     * Drops the block if anything is pending, whereas work always queues and counts its block.
     */
    private fun observe(block: () -> Unit) {
        if (closed.get() || !pendingWork.compareAndSet(0, 1)) return
        dispatch(block)
    }

    private fun work(block: () -> Unit) {
        if (closed.get()) return
        pendingWork.incrementAndGet()
        dispatch(block)
    }

    /**
     * If execute itself throws, the block never runs, so this undoes the count, frees the lane and
     * reports RECOVERY_FAILED directly.
     */
    private fun dispatch(block: () -> Unit) {
        try {
            execute { runBlock(block) }
        } catch (error: Exception) {
            pendingWork.decrementAndGet()
            freeLane()
            if (!closed.get()) {
                onChange(
                    ModuleReinstallStatus(checkpoint, busy = false, issue = ModuleReinstallIssue.RECOVERY_FAILED)
                )
            }
        }
    }

    /**
     * A ReinstallValidationException supplies its own issue, and any other exception becomes
     * RECOVERY_FAILED. The finally keeps one decrement for each dispatch.
     */
    private fun runBlock(block: () -> Unit) {
        try {
            if (!closed.get()) block()
        } catch (error: Exception) {
            AppLog.e(
                "module_reinstall_failed",
                "package=${checkpoint?.request?.packageName ?: "none"}",
                error
            )
            val issue = (error as? ReinstallValidationException)?.issue
                ?: ModuleReinstallIssue.RECOVERY_FAILED
            // With no checkpoint nothing will finish the approval later, so it is ended here and
            // the lane is released.
            if (checkpoint == null) endApproval()
            publish(ModuleReinstallStatus(checkpoint, busy = false, issue = issue))
        } finally {
            pendingWork.decrementAndGet()
        }
    }
}
