/*
 * Holds the Discover catalog state: it loads a cached catalog through DiscoveryStore, fetches a
 * fresh one through ModuleUpdateRepository when a refresh is forced, fetches per-package details
 * on demand, and keeps the user's saved, blocked, read and seen marks plus the release channel.
 * Every change goes through updateSnapshot, which swaps in a new DiscoverySnapshot under
 * snapshotLock and posts one coalesced delivery to observers on the main looper. Catalog and
 * detail work run one job at a time on a single background thread. Flags under lifecycleLock
 * decide whether a load, refresh or cache reload starts now or waits for finishCatalogOperation.
 * After close, snapshot updates and observer deliveries stop and the worker is shut down.
 */
package io.github.rennetor.scopeview

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.os.Process
import io.github.rennetor.scopeview.data.DiscoveryParser
import io.github.rennetor.scopeview.data.DiscoveryPersistedState
import io.github.rennetor.scopeview.data.DiscoveryStore
import io.github.rennetor.scopeview.data.ModuleUpdateRepository
import io.github.rennetor.scopeview.data.RepositorySourceStore
import io.github.rennetor.scopeview.domain.DiscoveryModule
import io.github.rennetor.scopeview.domain.ReleaseChannel
import java.io.IOException
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Callers start work with ensureLoaded or refresh, listen with observe, and end with close. The
 * closed flag is never reset, so a closed instance stays inert.
 */
internal class DiscoveryState(context: Context) {
    /**
     * Called on the main thread with whatever snapshot is current at delivery time, so several
     * quick updates may arrive as a single call.
     */
    interface Observer {
        fun onDiscoveryChanged(snapshot: DiscoverySnapshot)
    }

    /**
     * Only the application context is kept, since the store listener and the worker thread can
     * outlive a screen.
     */
    private val appContext = context.applicationContext
    private val store = DiscoveryStore(appContext)
    private val repository = ModuleUpdateRepository()
    /**
     * A single worker serializes catalog loads, network refreshes and detail fetches, so a detail
     * request queued during a catalog job runs after it.
     */
    private val executor = Executors.newSingleThreadExecutor { runnable ->
        Thread({
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)
            runnable.run()
        }, "scopeview-discovery")
    }
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Guards the operation flags, channel fields and detailLoadedPackages; updateSnapshot is often
     * called while this is held, so the lock order is lifecycleLock, then snapshotLock.
     */
    private val lifecycleLock = Any()
    /**
     * Guards snapshot and observerUpdatePosted.
     */
    private val snapshotLock = Any()
    private val observers = CopyOnWriteArraySet<Observer>()
    private val closed = AtomicBoolean(false)
    /**
     * Only the "fetched_at" key triggers a cache reload; other keys are ignored.
     */
    private val cacheListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        when (key) {
            "fetched_at" -> reloadCachedCatalog()
        }
    }

    private var snapshot = DiscoverySnapshot()
    /**
     * Written on the worker and read by cooldownElapsed; null means no attempt is known, so the
     * cooldown counts as elapsed.
     */
    @Volatile
    private var lastAttemptAtMillis: Long? = null
    /**
     * Set once by ensureLoaded or refresh and never cleared; until then reloadCachedCatalog
     * ignores cache changes.
     */
    private var loadStarted = false
    /**
     * True while a catalog job is queued or running, so refresh and reloadCachedCatalog record a
     * request instead of queueing a second job.
     */
    private var operationRunning = false
    /**
     * True once the network phase starts; a refresh arriving then is dropped, since the running
     * fetch already serves it.
     */
    private var catalogNetworkInFlight = false
    /**
     * Set only when a fetch actually begins, after the cooldown check, so finishCatalogOperation
     * records an attempt time only for real network attempts.
     */
    private var catalogAttemptInProgress = false
    /**
     * Set by refresh while a cache-only load runs, and consumed after that load to force a network
     * fetch.
     */
    private var forceRefreshAfterLoad = false
    /**
     * A cache reload asked for while busy; finishCatalogOperation replays it once.
     */
    private var reloadCachePending = false
    /**
     * After the first load, saved, blocked and read marks come from the in-memory snapshot, so
     * later cache reloads do not overwrite edits made in this session.
     */
    private var userStateLoaded = false
    private val detailLoadedPackages = mutableSetOf<String>()
    /**
     * Parsed details by package, written and read only on the worker; they are kept across catalog
     * reloads and merged into each new module list.
     */
    private val detailModules = mutableMapOf<String, DiscoveryModule>()
    /**
     * The effective channel is channelOverride when set, otherwise managerChannel.
     */
    private var managerChannel: ReleaseChannel = ReleaseChannel.STABLE
    private var channelOverride: ReleaseChannel? = null
    /**
     * These two flags let the persisted override be applied once, and never after the user has
     * picked a channel here.
     */
    private var channelPreferenceLoaded = false
    private var channelPreferenceChangedLocally = false
    /**
     * Once the user changes blocks, cache loads keep the in-memory blocked set instead of the
     * stored one.
     */
    private var blockedPackagesChangedLocally = false

    /**
     * A stored name that is not a ReleaseChannel constant makes valueOf throw and yields no
     * override. Either way both channels are republished, so a manager channel set before loading
     * shows up correctly.
     */
    private fun loadChannelPreference(state: DiscoveryPersistedState) {
        synchronized(lifecycleLock) {
            if (!channelPreferenceChangedLocally && !channelPreferenceLoaded) {
                channelOverride = state.channelOverride?.let { name ->
                    runCatching { ReleaseChannel.valueOf(name) }.getOrNull()
                }
            }
            channelPreferenceLoaded = true
            val effectiveChannel = channelOverride ?: managerChannel
            updateSnapshot {
                it.copy(
                    managerChannel = managerChannel,
                    channel = effectiveChannel
                )
            }
        }
    }

    init {
        store.registerListener(cacheListener)
    }

    /**
     * Posting a delivery hands the new observer the current snapshot without waiting for a change;
     * existing observers get the same call again.
     */
    fun observe(observer: Observer) {
        if (closed.get()) return
        observers.add(observer)
        postObserverDelivery()
    }

    fun removeObserver(observer: Observer) {
        observers.remove(observer)
    }

    /**
     * The returned object is never changed in place, because updateSnapshot always replaces it
     * with a new copy.
     */
    fun current(): DiscoverySnapshot = synchronized(snapshotLock) { snapshot }

    /**
     * Runs once per instance; later calls do nothing even after the load has ended. Without a
     * forcing refresh, the load ends after the cache and does not touch the network.
     */
    fun ensureLoaded() {
        if (closed.get()) return
        synchronized(lifecycleLock) {
            if (loadStarted) return
            loadStarted = true
            operationRunning = true
            updateSnapshot { it.copy(loading = true, error = null, errorMessage = null) }
            executeCatalog { loadCacheThenRefresh(forceNetwork = false) }
        }
    }

    /**
     * Not started: cache load, then forced fetch. Job in its cache phase: flag a fetch to follow.
     * Fetch in flight: nothing more to do. Idle: start a forced fetch now.
     */
    fun refresh() {
        if (closed.get()) return
        synchronized(lifecycleLock) {
            if (!loadStarted) {
                loadStarted = true
                operationRunning = true
                updateSnapshot {
                    it.copy(loading = true, error = null, errorMessage = null)
                }
                executeCatalog { loadCacheThenRefresh(forceNetwork = true) }
            } else if (operationRunning) {
                if (!catalogNetworkInFlight) forceRefreshAfterLoad = true
            } else {
                startCatalogRefresh(force = true)
            }
        }
    }

    /**
     * With an override set, only managerChannel changes and the shown channel stays at the
     * override.
     */
    fun setManagerChannel(channel: ReleaseChannel) {
        synchronized(lifecycleLock) {
            managerChannel = channel
            val effectiveChannel = channelOverride ?: channel
            updateSnapshot {
                it.copy(
                    managerChannel = managerChannel,
                    channel = effectiveChannel
                )
            }
        }
    }

    /**
     * Marking the change as local stops a slower first load from applying an older stored
     * override.
     */
    fun setChannel(channel: ReleaseChannel) {
        synchronized(lifecycleLock) {
            channelPreferenceChangedLocally = true
            channelOverride = channel
            channelPreferenceLoaded = true
            store.saveChannelOverride(channel.name)
            updateSnapshot { it.copy(channel = channel) }
        }
    }

    /**
     * Clears the override in memory and in the store, so the effective channel tracks
     * setManagerChannel again.
     */
    fun followManagerChannel() {
        synchronized(lifecycleLock) {
            channelPreferenceChangedLocally = true
            channelOverride = null
            channelPreferenceLoaded = true
            store.saveChannelOverride(null)
            updateSnapshot { it.copy(channel = managerChannel) }
        }
    }

    /**
     * Builds the new set from the current snapshot, persists it, then publishes it. Saving a
     * package that is already saved gives an equal snapshot, so no delivery is posted.
     */
    fun setSaved(packageName: String, saved: Boolean) {
        if (packageName.isBlank() || closed.get()) return
        val nextSaved = current().savedPackages.toMutableSet().apply {
            if (saved) add(packageName) else remove(packageName)
        }.toSet()
        store.saveBookmarks(nextSaved)
        updateSnapshot { it.copy(savedPackages = nextSaved) }
    }

    /**
     * The store returns the resulting blocked set. Closed is checked again under the lock because
     * close may have run after the first check.
     */
    fun setBlocked(packageName: String, blocked: Boolean) {
        if (packageName.isBlank() || closed.get()) return
        synchronized(lifecycleLock) {
            if (closed.get()) return
            val nextBlocked = store.setBlocked(packageName, blocked)
            updateSnapshot {
                blockedPackagesChangedLocally = true
                it.copy(blockedPackages = nextBlocked)
            }
        }
    }

    /**
     * The caller's set is copied, so later changes to it do not reach the store or the snapshot.
     */
    fun replaceBlockedPackages(packages: Set<String>) {
        if (closed.get()) return
        val nextBlocked = packages.toSet()
        synchronized(lifecycleLock) {
            if (closed.get()) return
            store.saveBlockedPackages(nextBlocked)
            updateSnapshot {
                blockedPackagesChangedLocally = true
                it.copy(blockedPackages = nextBlocked)
            }
        }
    }

    /**
     * The default channel is read when the call is made. A module with no version key for that
     * channel records nothing. Otherwise the package's previous read entry is replaced, since
     * adding a pair to a map overwrites that key.
     */
    fun markRead(module: DiscoveryModule, channel: ReleaseChannel = current().channel) {
        val key = module.versionKey(channel) ?: return
        if (closed.get()) return
        val nextReadVersions = current().readVersions + (module.packageName to key)
        store.saveReadVersions(nextReadVersions)
        updateSnapshot { it.copy(readVersions = nextReadVersions) }
    }

    fun markSeen(packageName: String) {
        markSeen(listOf(packageName))
    }

    /**
     * Blank names are dropped, and an empty result skips the store write. The store's seen set is
     * unioned into the snapshot, so seen packages only grow.
     */
    fun markSeen(packageNames: Collection<String>) {
        if (closed.get()) return
        val acknowledgedPackages = packageNames
            .filter { it.isNotBlank() }
            .toSet()
        if (acknowledgedPackages.isEmpty()) return
        val state = store.acknowledgeSeen(acknowledgedPackages)
        updateSnapshot {
            it.copy(
                unseenInitialized = it.unseenInitialized || state.initialized,
                seenPackages = it.seenPackages + state.seenPackages
            )
        }
    }

    /**
     * Only packages in the current catalog and not already loading are fetched. Without retry,
     * packages already loaded or failed are skipped. Retry clears both marks. operationRunning is
     * not touched, so details can be requested while a catalog job runs.
     */
    fun loadDetails(packageName: String, retry: Boolean = false) {
        if (closed.get() || packageName.isBlank()) return
        synchronized(lifecycleLock) {
            val currentSnapshot = current()
            if (currentSnapshot.modules.none { it.packageName == packageName }) return
            if (packageName in currentSnapshot.detailsLoading) return
            if (packageName in detailLoadedPackages && !retry) return
            if (packageName in currentSnapshot.detailsFailed && !retry) return
            if (retry) {
                detailLoadedPackages.remove(packageName)
            }
            updateSnapshot {
                it.copy(
                    detailsLoading = it.detailsLoading + packageName,
                    detailsFailed = it.detailsFailed - packageName
                )
            }
            executor.execute { fetchDetails(packageName) }
        }
    }

    /**
     * compareAndSet makes teardown run once. shutdownNow drops queued jobs and interrupts the
     * worker, which the fetch cancel checks watch. Removing handler callbacks drops a delivery
     * that is already posted.
     */
    fun close() {
        if (!closed.compareAndSet(false, true)) return
        synchronized(lifecycleLock) {
            operationRunning = false
            catalogNetworkInFlight = false
        }
        store.unregisterListener(cacheListener)
        executor.shutdownNow()
        observers.clear()
        mainHandler.removeCallbacksAndMessages(null)
    }

    /**
     * Runs on the worker. If the stored state can't be read, an error is published and the catalog
     * is still tried. An empty parsed catalog fails require and counts as invalid. Without a
     * usable catalog, only stored user state and the fetch time are restored, with no modules.
     */
    private fun loadCacheThenRefresh(forceNetwork: Boolean) {
        val loadUserState = !userStateLoaded
        val persisted = runCatching { store.readState() }
            .onFailure { publishError(DiscoveryError.CACHE, "Saved Discover state could not be read.") }
            .getOrNull()
        persisted?.let(::loadChannelPreference)
        // Becomes null when the state could not be read, which makes the cooldown count as
        // elapsed.
        lastAttemptAtMillis = persisted?.lastAttemptAtMillis
        val cached = try {
            store.readCatalog()
        } catch (_: IOException) {
            publishError(DiscoveryError.CACHE, "The saved Discover catalog could not be read.")
            null
        }
        val cachedModules = cached?.let {
            try {
                WorkPerformance.measure(WorkStage.CATALOG_PARSE) {
                    DiscoveryParser.parseCatalog(it.body).also { modules -> require(modules.isNotEmpty()) }
                }
            } catch (_: Exception) {
                publishError(DiscoveryError.CACHE, "The saved Discover catalog is invalid.")
                null
            }
        }
        if (cachedModules != null) {
            val readState = store.reconcileFirstSeen(
                cachedModules.map { it.packageName },
                nowMillis = System.currentTimeMillis(),
                cacheFetchedAtMillis = cached?.fetchedAtMillis
            )
            // Must run before the snapshot update, because it compares against the modules still
            // in the snapshot.
            val changedPackages = invalidateChangedDetails(cachedModules)
            updateSnapshot { old ->
                val modules = mergeLoadedDetails(cachedModules)
                old.copy(
                    modules = modules,
                    fetchedAtMillis = cached?.fetchedAtMillis,
                    savedPackages = readState.savedPackages.takeIf { loadUserState } ?: old.savedPackages,
                    blockedPackages = readState.blockedPackages
                        .takeIf { loadUserState && !blockedPackagesChangedLocally }
                        ?: old.blockedPackages,
                    readVersions = readState.readVersions.takeIf { loadUserState } ?: old.readVersions,
                    firstSeen = readState.firstSeen,
                    baselineAtMillis = readState.baselineAtMillis ?: old.baselineAtMillis,
                    unseenInitialized = readState.unseenInitialized,
                    seenPackages = readState.seenPackages,
                    detailsFailed = old.detailsFailed - changedPackages
                )
            }
        } else if (persisted != null) {
            updateSnapshot { old ->
                old.copy(
                    fetchedAtMillis = persisted.fetchedAtMillis,
                    savedPackages = persisted.savedPackages.takeIf { loadUserState } ?: old.savedPackages,
                    blockedPackages = persisted.blockedPackages
                        .takeIf { loadUserState && !blockedPackagesChangedLocally }
                        ?: old.blockedPackages,
                    readVersions = persisted.readVersions.takeIf { loadUserState } ?: old.readVersions,
                    firstSeen = persisted.firstSeen,
                    baselineAtMillis = persisted.baselineAtMillis,
                    unseenInitialized = persisted.unseenInitialized,
                    seenPackages = persisted.seenPackages
                )
            }
        }
        // Set even when nothing could be read, so later loads never restore user marks from disk.
        userStateLoaded = true

        // Picks up a refresh that arrived during the cache phase. Consuming it here means
        // performCatalogRefresh reads false for the same request.
        val forcedAfterLoad = consumeForcedRefresh()
        val effectiveForce = forceNetwork || forcedAfterLoad
        if (effectiveForce && !closed.get()) {
            performCatalogRefresh(forceAlreadyGranted = effectiveForce)
        } else {
            finishCatalogOperation()
        }
    }

    /**
     * Before the first load, changes are ignored. While a job runs, the reload waits as
     * reloadCachePending, and finishCatalogOperation replays it once operationRunning is false.
     */
    fun reloadCachedCatalog() {
        if (closed.get() || !loadStarted) return
        synchronized(lifecycleLock) {
            if (operationRunning) {
                reloadCachePending = true
                return
            }
            operationRunning = true
            executeCatalog { loadCacheThenRefresh(forceNetwork = false) }
        }
    }

    /**
     * Called only with lifecycleLock held. Setting catalogNetworkInFlight before queueing makes a
     * second refresh in the gap a no-op.
     */
    private fun startCatalogRefresh(force: Boolean) {
        operationRunning = true
        catalogNetworkInFlight = true
        updateSnapshot { it.copy(loading = true, error = null, errorMessage = null) }
        executeCatalog { performCatalogRefresh(forceAlreadyGranted = force) }
    }

    /**
     * Runs on the worker. Skips only unforced fetches inside the cooldown: last attempt at
     * 1,000,000 ms and now 1,300,000 ms gives 300,000 < 600,000, so it stops without recording an
     * attempt. A missing body publishes NETWORK, and a parse failure publishes INVALID_CATALOG.
     */
    private fun performCatalogRefresh(forceAlreadyGranted: Boolean = false) {
        if (closed.get()) {
            finishCatalogOperation()
            return
        }
        synchronized(lifecycleLock) { catalogNetworkInFlight = true }
        val now = System.currentTimeMillis()
        val forcedAfterLoad = consumeForcedRefresh()
        val effectiveForce = forceAlreadyGranted || forcedAfterLoad
        if (!effectiveForce && !cooldownElapsed(now)) {
            finishCatalogOperation()
            return
        }
        synchronized(lifecycleLock) { catalogAttemptInProgress = true }
        // The base URL is read again for each fetch, so a changed source applies to the next
        // request.
        repository.setOfficialSource(RepositorySourceStore(appContext).baseUrl)
        // The fetch is cancelled when close runs or when shutdownNow interrupts the worker.
        val body = repository.fetchDiscoveryCatalogBody { closed.get() || Thread.currentThread().isInterrupted }
        if (closed.get()) {
            finishCatalogOperation()
            return
        }
        if (body == null) {
            publishError(DiscoveryError.NETWORK, "The Discover catalog could not be refreshed.")
            finishCatalogOperation(loading = false)
            return
        }
        val modules = try {
            WorkPerformance.measure(WorkStage.CATALOG_PARSE) {
                DiscoveryParser.parseCatalog(body).also { parsed -> require(parsed.isNotEmpty()) }
            }
        } catch (_: Exception) {
            publishError(DiscoveryError.INVALID_CATALOG, "The Discover catalog response was invalid.")
            finishCatalogOperation(loading = false)
            return
        }
        val fetchedAt = System.currentTimeMillis()
        val readState = store.reconcileFirstSeen(
            modules.map { it.packageName },
            nowMillis = fetchedAt
        )
        val changedPackages = invalidateChangedDetails(modules)
        // A failed cache write still publishes the new modules, but with a CACHE error. On success
        // the error fields are cleared.
        val cacheWriteFailed = try {
            store.writeCatalog(body, fetchedAt)
            false
        } catch (_: Exception) {
            true
        }
        updateSnapshot { old ->
            val refreshedModules = mergeLoadedDetails(modules)
            old.copy(
                modules = refreshedModules,
                fetchedAtMillis = fetchedAt,
                error = if (cacheWriteFailed) DiscoveryError.CACHE else null,
                errorMessage = if (cacheWriteFailed) "The refreshed catalog could not be saved." else null,
                firstSeen = readState.firstSeen,
                baselineAtMillis = readState.baselineAtMillis,
                unseenInitialized = readState.unseenInitialized,
                seenPackages = readState.seenPackages,
                detailsFailed = old.detailsFailed - changedPackages
            )
        }
        finishCatalogOperation(loading = false)
    }

    /**
     * Closed is checked after each slow step, so a closed instance does not publish. A null body
     * or parse result marks the package failed. A package no longer in the catalog keeps its
     * detail for later merges.
     */
    private fun fetchDetails(packageName: String) {
        if (closed.get()) return
        repository.setOfficialSource(RepositorySourceStore(appContext).baseUrl)
        val body = repository.fetchDiscoveryDetailBody(packageName) {
            closed.get() || Thread.currentThread().isInterrupted
        }
        if (closed.get()) return
        val detail = body?.let {
            WorkPerformance.measure(WorkStage.DETAIL_PARSE, packageName = packageName) {
                DiscoveryParser.parseDetails(packageName, it)
            }
        }
        if (closed.get()) return
        if (detail != null) {
            detailModules[packageName] = detail
            synchronized(lifecycleLock) {
                detailLoadedPackages.add(packageName)
            }
        }
        updateSnapshot { current ->
            val modules = if (detail == null) current.modules else current.modules.map {
                if (it.packageName == packageName) DiscoveryParser.mergeDetail(it, detail) else it
            }
            current.copy(
                modules = modules,
                detailsLoading = current.detailsLoading - packageName,
                detailsFailed = if (detail == null) current.detailsFailed + packageName else current.detailsFailed - packageName
            )
        }
    }

    /**
     * Every call site passes false, so loading always ends here. The recorded attempt time is when
     * the job finishes, not when it starts. Since operationRunning is already false, a pending
     * reload replayed at the end queues a new job.
     */
    private fun finishCatalogOperation(loading: Boolean = false) {
        val attemptAt = synchronized(lifecycleLock) {
            operationRunning = false
            catalogNetworkInFlight = false
            if (catalogAttemptInProgress) {
                System.currentTimeMillis().also {
                    catalogAttemptInProgress = false
                }
            } else {
                null
            }
        }
        if (attemptAt != null) {
            lastAttemptAtMillis = attemptAt
            store.recordAttempt(attemptAt)
        }
        updateSnapshot { it.copy(loading = loading) }
        if (synchronized(lifecycleLock) {
                val pending = reloadCachePending
                reloadCachePending = false
                pending
            }
        ) reloadCachedCatalog()
    }

    /**
     * Example: last attempt at 0 and now at 600,000 ms gives a gap of exactly REFRESH_COOLDOWN_MS,
     * which counts as elapsed.
     */
    private fun cooldownElapsed(nowMillis: Long = System.currentTimeMillis()): Boolean {
        val lastAttempt = lastAttemptAtMillis
        return lastAttempt == null || nowMillis - lastAttempt >= REFRESH_COOLDOWN_MS
    }

    private fun consumeForcedRefresh(): Boolean = synchronized(lifecycleLock) {
        val value = forceRefreshAfterLoad
        forceRefreshAfterLoad = false
        value
    }

    /**
     * A package counts as changed when its version key differs on any channel; packages new to the
     * catalog do not count. Clearing the loaded mark lets loadDetails fetch again, and callers
     * drop the failed mark.
     */
    private fun invalidateChangedDetails(modules: List<DiscoveryModule>): Set<String> {
        val previousByPackage = current().modules.associateBy { it.packageName }
        val changedPackages = modules.mapNotNull { module ->
            val previous = previousByPackage[module.packageName] ?: return@mapNotNull null
            val versionChanged = ReleaseChannel.entries.any { channel ->
                module.versionKey(channel) != previous.versionKey(channel)
            }
            if (versionChanged) module.packageName else null
        }.toHashSet()
        synchronized(lifecycleLock) {
            detailLoadedPackages.removeAll(changedPackages)
        }
        return changedPackages
    }

    /**
     * Details are merged by package name; modules without a stored detail pass through unchanged.
     */
    private fun mergeLoadedDetails(modules: List<DiscoveryModule>): List<DiscoveryModule> = modules.map { module ->
        val detail = detailModules[module.packageName] ?: return@map module
        DiscoveryParser.mergeDetail(module, detail)
    }

    private fun publishError(error: DiscoveryError, message: String) {
        updateSnapshot { it.copy(error = error, errorMessage = message) }
    }

    /**
     * Without this catch, an exception escaping a job would leave operationRunning true, and later
     * refresh calls would only set flags. The finish step resets it and replays pending work.
     */
    private fun executeCatalog(block: () -> Unit) {
        executor.execute {
            try {
                block()
            } catch (error: Exception) {
                if (!closed.get()) {
                    AppLog.e(
                        "discovery_catalog_failed",
                        "reason=${error.javaClass.simpleName}",
                        error
                    )
                    publishError(
                        DiscoveryError.CACHE,
                        "Discover could not finish reading its catalog."
                    )
                    finishCatalogOperation(loading = false)
                }
            }
        }
    }

    /**
     * The posted flag is cleared under the same lock before reading, so an update arriving after
     * this read posts a new delivery and is not lost.
     */
    private val dispatchObserverUpdates = Runnable {
        val frozenSnapshot = synchronized(snapshotLock) {
            observerUpdatePosted = false
            current()
        }
        if (closed.get()) return@Runnable
        observers.forEach { it.onDiscoveryChanged(frozenSnapshot) }
    }
    /**
     * True while a delivery is queued, so at most one is waiting on the main looper.
     */
    private var observerUpdatePosted = false

    /**
     * The transform runs under snapshotLock and should not take lifecycleLock unless the caller
     * already holds it. A result equal to the old snapshot posts nothing.
     */
    private fun updateSnapshot(transform: (DiscoverySnapshot) -> DiscoverySnapshot) {
        if (closed.get()) return
        synchronized(snapshotLock) {
            val previous = snapshot
            val unmerged = transform(previous)
            // Seen state only accumulates; a transform never drops already acknowledged packages.
            val next = unmerged.copy(
                unseenInitialized = unmerged.unseenInitialized || previous.unseenInitialized,
                seenPackages = unmerged.seenPackages + previous.seenPackages
            )
            if (next == previous) return
            // Collections are copied, so a mutable collection built by a transform can't change
            // the published snapshot later.
            val frozen = next.immutableComparedTo(previous)
            if (frozen == previous) return
            snapshot = frozen
        }
        postObserverDelivery()
    }

    /**
     * Coalesces: while a delivery is queued, further updates rely on it to read the latest
     * snapshot.
     */
    private fun postObserverDelivery() {
        if (closed.get()) return
        val shouldPost = synchronized(snapshotLock) {
            if (observerUpdatePosted) {
                false
            } else {
                observerUpdatePosted = true
                true
            }
        }
        if (shouldPost) mainHandler.post(dispatchObserverUpdates)
    }

    /**
     * Only collections whose reference changed are copied. Unchanged ones keep their identity, so
     * this method can tell them apart cheaply on the next update.
     */
    private fun DiscoverySnapshot.immutableComparedTo(previous: DiscoverySnapshot): DiscoverySnapshot =
        copy(
            modules = if (modules === previous.modules) previous.modules else modules.toList(),
            savedPackages = if (savedPackages === previous.savedPackages) previous.savedPackages else savedPackages.toSet(),
            blockedPackages = if (blockedPackages === previous.blockedPackages) previous.blockedPackages else blockedPackages.toSet(),
            readVersions = if (readVersions === previous.readVersions) previous.readVersions else readVersions.toMap(),
            firstSeen = if (firstSeen === previous.firstSeen) previous.firstSeen else firstSeen.toMap(),
            seenPackages = if (seenPackages === previous.seenPackages) previous.seenPackages else seenPackages.toSet(),
            detailsLoading = if (detailsLoading === previous.detailsLoading) previous.detailsLoading else detailsLoading.toSet(),
            detailsFailed = if (detailsFailed === previous.detailsFailed) previous.detailsFailed else detailsFailed.toSet()
        )

    /**
     * 10 × 60,000 = 600,000 ms, which is ten minutes. It applies only to unforced fetches.
     */
    private companion object {
        @Deprecated("ScopeView Discover refreshes only through the manual reliability flow")
        const val REFRESH_COOLDOWN_MS = 10 * 60_000L
    }
}
