/*
 * Builds the app's single activity entirely in code, from plain text lines, Material buttons
 * grouped up to four per grid, and setting rows whose button shows a value and changes it. Data
 * comes from one retained ScopeViewState. Its observer stores each snapshot, onSnapshot applies
 * one-off decisions, and refresh rebuilds only the visible page's body while restoring its scroll
 * anchor. Settings export and import, log export, the background-check switch and
 * shortcut-notification syncs run on one single-thread executor and return their results through
 * runOnUiThread. System installer, uninstaller and document pickers are started for results that
 * onActivityResult routes by request code.
 */
package io.github.rennetor.scopeview

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import com.google.android.material.color.DynamicColors
import com.google.android.material.color.MaterialColors
import io.github.rennetor.scopeview.data.AppearancePreferences
import io.github.rennetor.scopeview.data.AutomaticApkCleanup
import io.github.rennetor.scopeview.data.Autostart
import io.github.rennetor.scopeview.data.AutostartSettings
import io.github.rennetor.scopeview.data.BackgroundUpdateScheduler
import io.github.rennetor.scopeview.data.BackgroundUpdateStore
import io.github.rennetor.scopeview.data.BatteryOptimizationAccess
import io.github.rennetor.scopeview.data.ConfigBackupStore
import io.github.rennetor.scopeview.data.DiscoveryParser
import io.github.rennetor.scopeview.data.ListSortPreferences
import io.github.rennetor.scopeview.data.ModuleReinstallAction
import io.github.rennetor.scopeview.data.ModuleSourceStore
import io.github.rennetor.scopeview.data.ModuleUpdateReminder
import io.github.rennetor.scopeview.data.RepositorySourceStore
import io.github.rennetor.scopeview.data.RepositorySources
import io.github.rennetor.scopeview.data.RootBootRestore
import io.github.rennetor.scopeview.data.ShortcutNotification
import io.github.rennetor.scopeview.data.SystemApkInstaller
import io.github.rennetor.scopeview.data.SystemModuleUninstaller
import io.github.rennetor.scopeview.data.VerifiedApk
import io.github.rennetor.scopeview.domain.AppListSortField
import io.github.rennetor.scopeview.domain.BulkAssetSelection
import io.github.rennetor.scopeview.domain.DiscoveryFeed
import io.github.rennetor.scopeview.domain.GitHubRepository
import io.github.rennetor.scopeview.domain.InstalledModule
import io.github.rennetor.scopeview.domain.ListSorting
import io.github.rennetor.scopeview.domain.ModuleListSortField
import io.github.rennetor.scopeview.domain.ModuleReinstallIssue
import io.github.rennetor.scopeview.domain.ModuleReinstallPhase
import io.github.rennetor.scopeview.domain.ReleaseChannel
import io.github.rennetor.scopeview.domain.ScopeIndex
import io.github.rennetor.scopeview.domain.ScopedModuleSortField
import io.github.rennetor.scopeview.domain.SortDirection
import io.github.rennetor.scopeview.domain.StartupDestination
import io.github.rennetor.scopeview.domain.ThemeMode
import io.github.rennetor.scopeview.domain.VersionIdentity
import java.io.File
import java.util.Locale
import java.util.concurrent.Executors

/**
 * Converts a density-independent size to whole pixels by multiplying by the display density and
 * truncating, so a value of 3 at density 2.75 gives 8.25 and becomes 8 pixels.
 */
internal fun Context.dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

/**
 * Every text row on the pages is one of these: a plain TextView with 4 dp padding on all sides,
 * built fresh on each rebuild.
 */
internal fun Context.line(text: CharSequence): TextView = TextView(this).apply {
    this.text = text
    setPadding(dp(4), dp(4), dp(4), dp(4))
}

/**
 * The one screen: three home pages in a HomeTabSwipeHost (apps and scopes, module updates,
 * Discover) plus settings, each a CaptureScrollView built in code from plain text and buttons.
 * Every page is rebuilt from the latest ScopeViewSnapshot; while a scroll capture runs, new
 * snapshots wait in DeferredCaptureUpdates so the captured page does not change under it.
 */
class MainActivity : Activity() {
    /**
     * Shared with the Discover pane and every click handler; onDestroy closes it only when the
     * activity is not changing configurations, otherwise the next instance reuses it.
     */
    private lateinit var state: ScopeViewState
    private lateinit var discoveryPane: DiscoveryPane
    /**
     * Times input events and named button actions; setScreen changes its context string so records
     * name the current page, or background while paused.
     */
    private val performance = UiPerformance()
    /**
     * One thread, so the tasks given to it run one after another in submission order; it is shut
     * down in onDestroy, so nothing may be queued after that.
     */
    private val io = Executors.newSingleThreadExecutor { Thread(it, "scopeview-ui-io") }
    /**
     * Active between beginCapture and endCapture; a non-null result from end makes endCapture run
     * onSnapshot once.
     */
    private val deferred = DeferredCaptureUpdates<ScopeViewSnapshot>()
    /**
     * Replaced on every state notification, even while drawing is deferred; only the rebuild
     * waits, so any refresh that runs in the meantime already reads the new values.
     */
    private var snapshot = ScopeViewSnapshot()
    /**
     * Index of the shown page, one of the companion constants; it indexes pages, bodies, anchors
     * and PAGE_NAMES alike.
     */
    private var page = APPS
    /**
     * Lets the snapshot's startup decision switch the page at most once per activity; a restored
     * activity starts with it set, so the page saved in the bundle is kept.
     */
    private var startupApplied = false
    /**
     * Id of the reinstall request whose system uninstall is open; saved in the bundle so a
     * recreated activity can still pass the result on, and cleared when the result arrives or the
     * launch fails.
     */
    private var pendingUninstallId: String? = null
    /**
     * Set after a successful log export and shown on the settings page; null until the first
     * export of this instance.
     */
    private var lastLogFile: File? = null
    /**
     * One saved scroll anchor per page, written when showPage leaves a page and resolved when that
     * page is shown again.
     */
    private val anchors = arrayOfNulls<ScrollPositionAnchor>(4)
    /**
     * Holds two kinds of keys: a bare package name means that module's collapsed actions are open,
     * and "notes:" plus a package name means its release notes are shown. It is not saved in the
     * bundle, so it starts empty in each instance.
     */
    private val expanded = mutableSetOf<String>()
    private lateinit var host: HomeTabSwipeHost
    /**
     * Row of tab buttons; layoutTabs places it above the status line or below the pager, and
     * renderTabs refills it on every refresh.
     */
    private lateinit var tabs: LinearLayout
    private lateinit var statusLine: TextView
    /**
     * pages[i] is the scroll view for page i and holds columns[i], which holds bodies[i] first,
     * then the page's fixed views, then the screenshot button.
     */
    private lateinit var pages: List<CaptureScrollView>
    /**
     * The direct child of each scroll view; longScreenshot draws this column, so the image has the
     * full content height.
     */
    private lateinit var columns: List<LinearLayout>
    /** The rebuilt part of each page; search fields and the Discover pane stay, so typing keeps focus. */
    private lateinit var bodies: List<LinearLayout>
    /**
     * Holds the two tab layout switches: "tabs_bottom", true when absent, and "updates_first",
     * false when absent.
     */
    private val homeTabs by lazy { getSharedPreferences("home_tab_settings", MODE_PRIVATE) }
    /**
     * Created when onCreate adds it to the apps column; every text change calls refresh, which
     * filters the app list by the text through ScopeIndex.search.
     */
    private val appSearch by lazy {
        EditText(this).apply {
            hint = "Search apps"
            isSingleLine = true
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
                override fun afterTextChanged(s: Editable?) = refresh()
            })
        }
    }
    /**
     * Filled by appsPage on each rebuild of the apps page; it sits after the search field, so the
     * list shows below it while the counts and buttons in the body stay above.
     */
    private val appList by lazy { LinearLayout(this).apply { orientation = LinearLayout.VERTICAL } }
    private val stateObserver = ScopeViewState.Observer { next ->
        snapshot = next
        // During a scroll capture only the latest snapshot is kept; it is drawn when capture ends.
        if (!deferred.defer(next)) onSnapshot()
    }
    /**
     * Ignores the discovery snapshot it receives and defers the current state snapshot instead, so
     * ending a capture runs onSnapshot and redraws with the discovery change included.
     */
    private val discoveryObserver = object : DiscoveryState.Observer {
        override fun onDiscoveryChanged(snapshot: DiscoverySnapshot) {
            if (!deferred.defer(this@MainActivity.snapshot)) refresh()
        }
    }

    /**
     * Appearance is set before super.onCreate, and layoutTabs follows setContentView because it
     * casts the pager's parent, which only exists once the content view is built.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // Night mode and the dynamic-color overlay are set before any view exists, so every view
        // created below picks them up.
        applyAppearance()
        super.onCreate(savedInstanceState)
        pendingUninstallId = savedInstanceState?.getString(KEY_UNINSTALL)
        // Kept across recreate() and configuration changes, so running updates and reads go on.
        state = lastNonConfigurationInstance as? ScopeViewState ?: ScopeViewState(this)
        discoveryPane = DiscoveryPane(this, state.discovery, state, performance)
        // Four scroll views, one per page in companion-constant order; each reports the start and
        // end of a scroll capture so snapshot rendering can pause.
        pages = List(4) { CaptureScrollView(this, ::beginCapture, ::endCapture) }
        columns = pages.map { scroll ->
            LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(8), dp(8), dp(8), dp(8))
                scroll.addView(this)
            }
        }
        bodies = List(4) { LinearLayout(this).apply { orientation = LinearLayout.VERTICAL } }
        // Each column gets its rebuildable body first; the apps page adds the search field and
        // list, Discover adds the pane's root, and every page ends with the screenshot button.
        columns.forEachIndexed { index, column ->
            column.addView(bodies[index])
            if (index == APPS) listOf(appSearch, appList).forEach(column::addView)
            if (index == DISCOVER) column.addView(discoveryPane.root)
            column.addButtons("Long screenshot" to { longScreenshot() })
        }
        statusLine = line("")
        tabs = LinearLayout(this)
        // The swipe host works only through these callbacks; switchPage goes through showPage, so
        // a swipe saves and restores scroll anchors like a tab click does.
        host = HomeTabSwipeHost(this).apply {
            previewBackgroundColor = MaterialColors.getColor(this, com.google.android.material.R.attr.colorSurface)
            swipeEnabled = { page != SETTINGS }
            currentPage = { page }
            // With order APPS, UPDATES, DISCOVER: from UPDATES, step 1 gives DISCOVER and step -1
            // gives APPS, while from DISCOVER step 1 asks for index 3 and gets null, so swiping
            // stops at the ends.
            pageAtStep = { step -> homeOrder().let { it.getOrNull(it.indexOf(page) + step) } }
            // A page counts as ready only once it is the shown page and has been laid out.
            pageReady = { target -> page == target && pages[target].isLaidOut }
            switchPage = { step -> pageAtStep(step)?.let(::showPage) }
        }
        // The status line sits above, and the pager below takes the remaining height through
        // weight 1 and zero height; layoutTabs inserts the tabs later.
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(statusLine)
            addView(host, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        })
        layoutTabs()
        // A restored activity reopens its saved page; otherwise the first home page opens, which
        // is Updates when the "updates first" switch is on.
        page = savedInstanceState?.getInt(KEY_PAGE) ?: homeOrder().first()
        if (savedInstanceState != null) startupApplied = true
        // On this first call the pager has no child yet, so showPage saves no anchor for a page
        // being left.
        showPage(page)
        performance.start(window)
        state.observe(stateObserver)
        state.discovery.observe(discoveryObserver)
        state.discovery.ensureLoaded()
        // The launch scope read is told whether the update notification opened the app;
        // onNewIntent handles the same extra when the activity is already running.
        state.refreshScopesOnLaunch(
            openedFromUpdateNotification = intent.getBooleanExtra(ModuleUpdateReminder.EXTRA_OPENED_FROM_UPDATE_NOTIFICATION, false)
        )
        // Runs on every creation, including recreate() after a theme change or an import, so
        // scheduled work matches the stored switches.
        syncBackgroundJobs()
        requestNotificationPermission()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent replaces the launch intent so later getIntent calls see the new extras; only
        // the update notification's flag changes the page.
        setIntent(intent)
        if (intent.getBooleanExtra(ModuleUpdateReminder.EXTRA_OPENED_FROM_UPDATE_NOTIFICATION, false)) showPage(UPDATES)
    }

    override fun onResume() {
        super.onResume()
        // Each return to the foreground names the screen again and asks the state to refresh,
        // reconcile system installs and resume the reinstaller.
        setScreen(PAGE_NAMES[page])
        state.refreshOnResume("activity_resume")
        state.reconcileSystemInstallsOnResume()
        state.moduleReinstaller.onResume()
    }

    override fun onPause() {
        // The screen context is cleared before super.onPause, so records made from here on name
        // background.
        setScreen(null)
        super.onPause()
    }

    /** The screen that log records and UI performance records name; null while the activity is paused. */
    private fun setScreen(screen: String?) {
        AppLog.setScreenContext(screen)
        performance.context = "screen=${screen ?: "background"}"
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Only the page index and the pending uninstall id are saved; expanded rows and scroll
        // anchors are not.
        outState.putInt(KEY_PAGE, page)
        outState.putString(KEY_UNINSTALL, pendingUninstallId)
    }

    /**
     * The whole state object goes to the next instance, which reads it back as
     * lastNonConfigurationInstance in onCreate.
     */
    override fun onRetainNonConfigurationInstance(): Any = state

    override fun onDestroy() {
        // Observers are removed first so no callback reaches this destroyed instance.
        state.removeObserver(stateObserver)
        state.discovery.removeObserver(discoveryObserver)
        if (!isChangingConfigurations) state.close()
        discoveryPane.close()
        io.shutdown()
        performance.stop()
        super.onDestroy()
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        // Records each touch and key event's action and time before normal dispatch, leaving its
        // handling unchanged.
        performance.recordInput(event.actionMasked, event.eventTime)
        return super.dispatchTouchEvent(event)
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        performance.recordInput(event.action, event.eventTime)
        return super.dispatchKeyEvent(event)
    }

    /** Background jobs follow their stored switches every time the app opens. */
    private fun syncBackgroundJobs() {
        // The scheduler, autostart and boot restore sync on the main thread; only the notification
        // sync goes to the io thread.
        BackgroundUpdateScheduler.sync(this)
        Autostart.sync(this)
        RootBootRestore.sync(this)
        io.execute { ShortcutNotification(this).sync() }
    }

    private fun requestNotificationPermission() {
        val shortcut = ShortcutNotification(this)
        // Asks at most once automatically: the request is marked before the dialog opens, and
        // nothing is asked when the shortcut is off or the permission is already granted.
        if (shortcut.enabled && !shortcut.hasPermission() && !shortcut.permissionRequested) {
            shortcut.markPermissionRequested()
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQUEST_NOTIFICATIONS)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The notification is resynced whatever the user chose, so it follows the new grant.
        if (requestCode == REQUEST_NOTIFICATIONS) io.execute { ShortcutNotification(this).sync() }
    }

    private fun applyAppearance() {
        val appearance = AppearancePreferences(this)
        // SYSTEM follows the device, while LIGHT and DARK force night mode off or on; a missing
        // UiModeManager leaves the mode unchanged.
        getSystemService(UiModeManager::class.java)?.setApplicationNightMode(when (appearance.themeMode) {
            ThemeMode.SYSTEM -> UiModeManager.MODE_NIGHT_AUTO
            ThemeMode.LIGHT -> UiModeManager.MODE_NIGHT_NO
            ThemeMode.DARK -> UiModeManager.MODE_NIGHT_YES
        })
        if (appearance.dynamicColors) DynamicColors.applyToActivityIfAvailable(this)
    }

    // ---- pages ----

    private fun homeOrder() = if (homeTabs.getBoolean("updates_first", false)) listOf(UPDATES, APPS, DISCOVER) else listOf(APPS, UPDATES, DISCOVER)

    private fun layoutTabs() {
        (tabs.parent as? LinearLayout)?.removeView(tabs)
        val content = host.parent as LinearLayout
        if (homeTabs.getBoolean("tabs_bottom", true)) content.addView(tabs) else content.addView(tabs, 0)
        host.setTabsAtBottom(homeTabs.getBoolean("tabs_bottom", true))
        host.clearPreviews()
    }

    private fun renderTabs() {
        // Rebuilt on every refresh so the counts and the bracketed current tab follow the
        // snapshot; Settings is always last and is never in the swipe order.
        tabs.removeAllViews()
        val unseen = state.discovery.current().let {
            DiscoveryFeed.unseenCount(it.modules, it.seenPackages, it.unseenInitialized, it.blockedPackages)
        }
        (homeOrder() + SETTINGS).forEach { target ->
            val title = when (target) {
                UPDATES -> "Updates (${snapshot.availableUpdatePackages().size})"
                DISCOVER -> "Discover ($unseen)"
                else -> PAGE_NAMES[target].replaceFirstChar { it.uppercase() }
            }
            // Each tab gets weight 1 and zero width, so the four share the row equally.
            tabs.addView(button(if (target == page) "[$title]" else title, "tab") { showPage(target) }.apply {
                // Four tabs share the width, so the button's own padding and minimum width go.
                setPadding(dp(2), paddingTop, dp(2), paddingBottom)
                minWidth = 0
                minimumWidth = 0
            }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        }
    }

    private fun showPage(target: Int) {
        // The outgoing page's anchor is saved only once the pager holds a page, which skips the
        // first call from onCreate.
        if (host.childCount > 0) anchors[page] = ScrollPositionState.capture(pages[page], false)
        page = target
        setScreen(PAGE_NAMES[target])
        host.onPageSelected(target)
        host.removeAllViews()
        host.addView(pages[target])
        refresh()
        // This post is queued after the one refresh may queue for the same page, so the saved
        // anchor runs last and decides the final scroll position.
        anchors[target]?.let { anchor ->
            pages[target].post { ScrollPositionState.resolve(pages[target], anchor)?.let { pages[target].scrollTo(0, it) } }
        }
    }

    private fun onSnapshot() {
        val decision = snapshot.startupDecision
        // A decision that asks for a refresh reloads Discover; the page becomes Discover for that
        // destination and Updates for any other.
        if (!startupApplied && decision != null) {
            startupApplied = true
            if (decision.refresh) state.discovery.refresh()
            showPage(if (decision.destination == StartupDestination.DISCOVER) DISCOVER else UPDATES)
        }
        // The missing-su hint is handed out once per state.
        if (state.consumeMissingSuGuide()) status("su was not found: reading scopes needs a rooted device")
        // A pending reinstall hand-off is taken from the reinstaller here, so it starts after a
        // new snapshot rather than from a click.
        handleReinstallAction(state.moduleReinstaller.takeAction())
        refresh()
    }

    /** Rebuilds the visible page, keeping its scroll position on the same row. */
    internal fun refresh() {
        // Returns early once destroyed, or before onCreate has assigned pages, so a late callback
        // or text change touches no discarded views.
        if (isDestroyed || !::pages.isInitialized) return
        renderTabs()
        val scroll = pages[page]
        // The anchor is taken before the body is emptied, since afterwards the rows it refers to
        // are gone; it is resolved in a post, after the new rows are laid out.
        val anchor = ScrollPositionState.capture(scroll, false)
        val body = bodies[page]
        body.removeAllViews()
        when (page) {
            APPS -> appsPage(body)
            UPDATES -> updatesPage(body)
            // Discover draws into the pane's own root, which lives outside the body, so this body
            // stays empty.
            DISCOVER -> discoveryPane.render(snapshot)
            else -> settingsPage(body)
        }
        host.notifyPageFrameChanged(page)
        anchor?.let { scroll.post { ScrollPositionState.resolve(scroll, it)?.let { y -> scroll.scrollTo(0, y) } } }
    }

    private fun appsPage(column: LinearLayout) {
        // Sort choices are read from preferences on every rebuild; each sort button saves the next
        // choice and refreshes, so the new order shows at once.
        val sorts = ListSortPreferences(this)
        val appSort = sorts.apps()
        val moduleSort = sorts.scopedModules()
        column.addView(line(
            "Root: ${snapshot.rootAccess}" +
                (if (snapshot.rootLoading) ", reading scopes..." else "") +
                (snapshot.rootError?.let { ", read failed: $it" } ?: "") +
                (if (snapshot.suMissing) ", su not found" else "") +
                ", ${snapshot.apps.size} apps, ${snapshot.modules.size} modules" +
                (snapshot.scopeReadAtMillis?.let { ", read at ${java.util.Date(it)}" } ?: "")
        ))
        column.addButtons(
            "Request root" to { state.requestRootAccess() },
            "Read scopes" to { state.readScopes() },
            "Refresh all" to { state.refreshAll() },
            "Sort: ${appSort.field.name.lowercase()}" to {
                // next wraps around, so the last field is followed by the first.
                sorts.saveApps(appSort.copy(field = AppListSortField.entries.next(appSort.field)))
                refresh()
            },
            "Order: ${appSort.direction.name.lowercase()}" to {
                sorts.saveApps(appSort.copy(direction = SortDirection.entries.next(appSort.direction)))
                refresh()
            },
            "Module order: ${moduleSort.field.name.lowercase()}" to {
                sorts.saveScopedModules(moduleSort.copy(field = ScopedModuleSortField.entries.next(moduleSort.field)))
                refresh()
            },
        )
        appList.removeAllViews()
        val apps = ListSorting.apps(ScopeIndex.search(snapshot.apps, appSearch.text.toString()), appSort, Locale.getDefault())
        apps.forEach { app ->
            val modules = ListSorting.scopedModules(app.modules, moduleSort, Locale.getDefault()).joinToString("\n") { module ->
                val scope = when {
                    // Only an explicit false counts as an earlier scope; null or true falls
                    // through to the per-app flag.
                    module.scopeEnabled == false -> "earlier scope"
                    module.enabledForApp -> "on"
                    else -> "off"
                }
                "  - ${module.label}: $scope"
            }
            appList.addView(line("${app.label} (${app.packageName}), ${app.enabledModuleCount}/${app.installedModuleCount} enabled\n$modules").apply {
                // The anchor key names the app, so a rebuild scrolls back to the same app even
                // when the list order changed.
                setTag(R.id.scroll_restore_anchor_key, "app:${app.packageName}")
                setTag(R.id.diagnostic_app_package, app.packageName)
            })
        }
    }

    private fun updatesPage(column: LinearLayout) {
        val sorts = ListSortPreferences(this)
        val moduleSort = sorts.modules()
        val available = snapshot.availableUpdatePackages()
        column.addView(line(
            "${snapshot.modules.size} modules, ${available.size} updates. Catalog: ${snapshot.moduleCatalogReadStatus}" +
                (snapshot.moduleCatalogSource?.let { " from $it" } ?: "") +
                (snapshot.moduleCatalogReadFailure?.let { ", failed: $it" } ?: "") +
                (if (snapshot.moduleScanning) ", scanning modules..." else "")
        ))
        // Read once here and used both for the Update all condition and for bulkSection's state.
        val bulkRunning = snapshot.bulkProgress?.isRunning == true
        column.addButtons(
            "Check updates" to { state.refreshModuleLists() },
            "Sort: ${moduleSort.field.name.lowercase()}" to {
                sorts.saveModules(moduleSort.copy(field = ModuleListSortField.entries.next(moduleSort.field)))
                refresh()
            },
            *(if (shouldShowBulkUpdateButton(bulkRunning, available.size) && !bulkRunning) {
                arrayOf("Update all (${available.size})" to { if (state.prepareBulkUpdatePlan() == null) status("Bulk update is busy") })
            } else emptyArray()),
        )
        snapshot.selfUpdateReport?.let { report ->
            column.addView(line("App update to ${moduleVersionText(report.target)}: " +
                if (report.confirmed) "installed" else "not confirmed, ${moduleVersionText(report.installed)} is installed"))
            column.addButtons("Dismiss app update report" to { state.dismissSelfUpdateReport() })
        }
        bulkSection(column)
        reinstallSection(column)
        val usage = snapshot.apkCacheUsage
        // Checked in order: reading, cleaning, read error, known usage, otherwise not checked.
        // Sizes use integer division, so 1,536,000 removable bytes show as 1500 KiB.
        column.addView(line("APK cache: " + when {
            snapshot.apkCacheReading -> "reading..."
            snapshot.apkCacheCleaning -> "cleaning..."
            snapshot.apkCacheError -> "could not be read"
            usage != null -> "${usage.removableCount} removable files (${usage.removableBytes / 1024} KiB), ${usage.retainedCount} kept"
            else -> "not checked"
        } + (snapshot.apkCacheResult?.let { ", last clean removed ${it.removedCount} files" } ?: "")))
        column.addButtons("Check APK cache" to { state.refreshApkCache() }, "Clean APK cache" to { state.cleanApkCache() })
        // Sorting by update state needs only each update's state, keyed by package name.
        val updateStates = snapshot.updates.mapValues { it.value.state }
        ListSorting.modules(snapshot.modules, snapshot.assignments, updateStates, moduleSort, Locale.getDefault())
            .forEach { column.addView(moduleRow(it)) }
    }

    private fun moduleRow(module: InstalledModule): View {
        val packageName = module.packageName
        val row = snapshot.moduleRowContent(packageName)
        val update = row.update
        // Null entries are dropped, and each remaining one is appended on its own line under the
        // version, so an idle module shows two lines.
        val status = listOfNotNull(
            update?.let { "update: ${it.state.name.lowercase()}" + (it.expectedVersionName?.let { name -> " to $name" } ?: "") },
            row.phase?.let { "${it.name.lowercase()} ${row.downloadProgress?.let { p -> "$p%" }.orEmpty()}" },
            "ignored".takeIf { row.ignored },
            "not in the repository".takeIf { row.officiallyUnlisted },
            "checking GitHub...".takeIf { row.customLookup },
            row.downloadError?.let { "download failed: $it" },
            row.installFailure?.let { "install failed: ${it.reason}" },
            row.installSuccess?.let { "updated to ${it.versionName}" },
            "old APK not removed".takeIf { row.cleanupWarning },
        )
        return LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, dp(8), 0, dp(8))
            // These tags let scroll restore find this module again after a rebuild and let
            // diagnostics map the view to its package.
            setTag(R.id.scroll_restore_anchor_key, "module:$packageName")
            setTag(R.id.diagnostic_module_package, packageName)
            addView(line("${module.label} ($packageName)\n${moduleVersionText(VersionIdentity(module.versionCode, module.versionName))}" +
                status.joinToString("") { "\n$it" }))
            val actions = mutableListOf<Pair<String, () -> Unit>>()
            // One button per asset, shown only when an update is offered, nothing runs for the row
            // and it is not ignored. With two assets there are two buttons, each passing
            // selectedByUser as true.
            if (update != null && !row.busy && !row.ignored && snapshot.hasAvailableUpdate(packageName)) {
                update.assets.forEach { asset ->
                    val title = if (update.assets.size == 1) "Update" else "Update with ${asset.name}"
                    actions += title to { state.download(module, asset, update, selectedByUser = update.assets.size > 1) }
                }
            }
            // A prepared APK offers a system install unless an install is running or system
            // installs are blocked for this row.
            row.preparedApk?.takeIf { !row.installing && !row.systemInstallBlocked }?.let { apk ->
                actions += "Install with system installer" to { installWithSystem(apk) }
            }
            val collapse = AppearancePreferences(this@MainActivity).collapseModuleActions
            // With collapsing off the extra actions always show; with it on, only for packages in
            // expanded.
            val open = !collapse || packageName in expanded
            if (open) {
                if (update?.releaseTag != null) actions += "Release notes" to {
                    // Toggles the notes key: remove returns false when the key is absent, and only
                    // then is it added. The notes are requested on both presses.
                    if (!expanded.remove("notes:$packageName")) expanded += "notes:$packageName"
                    state.loadReleaseNotes(packageName)
                    refresh()
                }
                if (update != null) actions += (if (row.ignored) "Stop ignoring" else "Ignore update") to {
                    state.setModuleUpdateIgnored(packageName, !row.ignored)
                }
                // GitHub actions appear only for modules the repository does not list, and a
                // release check also needs a saved source.
                if (row.officiallyUnlisted) {
                    actions += "GitHub source" to { editSource(module) }
                    if (state.hasCustomReleaseSource(packageName)) actions += "Check GitHub release" to { state.checkCustomRelease(module) }
                }
            }
            // Present only when collapsing is on; it toggles the bare package key the same way the
            // notes button toggles its key.
            if (collapse) actions += (if (open) "Fewer actions" else "More actions") to {
                if (!expanded.remove(packageName)) expanded += packageName
                refresh()
            }
            addButtons(*actions.toTypedArray())
            // Notes stay visible while their key is in expanded, even after the actions are
            // collapsed again.
            if ("notes:$packageName" in expanded) {
                val notes = row.releaseNotes
                addView(line("Release notes ${notes?.tag.orEmpty()}: " + when (notes?.status) {
                    // The repository's notes are HTML; a GitHub release body is shown as written.
                    ReleaseNotesStatus.READY -> notes.text.orEmpty().let { if (notes.customRepository != null) it else DiscoveryParser.notesText(it) }
                    null -> "none"
                    else -> notes.status.name.lowercase()
                }))
            }
        }
    }

    private fun editSource(module: InstalledModule) {
        val input = EditText(this).apply {
            hint = "owner/name or GitHub URL"
            // Prefilled with the stored source's key, or empty when none is saved for this
            // package.
            setText(ModuleSourceStore(this@MainActivity).load()[module.packageName]?.key.orEmpty())
        }
        AlertDialog.Builder(this)
            .setTitle("GitHub source for ${module.label}")
            .setView(input)
            .setPositiveButton("Save") { _, _ ->
                performance.action("module_source_save") {
                    val text = input.text.toString().trim()
                    val repository = GitHubRepository.parse(text)
                    // Empty text is accepted and saves a null repository; only non-empty text that
                    // does not parse is refused, and then nothing is stored.
                    if (text.isNotEmpty() && repository == null) {
                        status("Not a GitHub repository: $text")
                    } else {
                        ModuleSourceStore(this).save(module.packageName, repository)
                        state.reloadCustomSources()
                        if (repository != null) state.checkCustomRelease(module)
                    }
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun bulkSection(column: LinearLayout) {
        val progress = snapshot.bulkProgress
        val plan = snapshot.bulkPlan
        // Three cases: a running bulk update shows progress and cancel; otherwise a plan without a
        // summary shows its items and choices; a summary is shown whenever nothing is running.
        if (progress != null && progress.isRunning) {
            column.addView(line("Bulk update ${progress.completedCount}/${progress.totalCount}" +
                (progress.currentPackageName?.let { ", now $it" } ?: "") +
                (if (progress.cancelRequested) ", cancelling" else "")))
            column.addButtons("Cancel bulk update" to { state.cancelBulkUpdate() })
        } else if (plan != null && snapshot.bulkSummary == null) {
            column.addView(line("Bulk update plan: ${plan.selectedItemCount} of ${plan.items.size} selected"))
            plan.items.forEach { item ->
                val pkg = item.module.packageName
                column.addView(line("${item.module.label}: ${item.module.versionName} to ${item.expectedVersionName ?: item.releaseTag}, " +
                    when (item.selection) {
                        BulkAssetSelection.NEEDS_USER -> "choose an APK"
                        BulkAssetSelection.SKIPPED -> "skipped"
                        else -> item.selectedAsset?.name.orEmpty()
                    }))
                if (item.selection != BulkAssetSelection.SKIPPED) {
                    // Offers every asset except the selected one, plus a skip button; skipped
                    // items get no buttons. The trailing Unit makes each lambda a () -> Unit
                    // whatever the call returns.
                    column.addButtons(*item.assets.filter { it != item.selectedAsset }.map { asset ->
                        "Use ${asset.name}" to { state.selectBulkPlanAsset(pkg, asset); Unit }
                    }.toTypedArray(), "Skip ${item.module.label}" to { state.skipBulkPlanItem(pkg); Unit })
                }
            }
            // The run button appears only once the plan reports ready; a false start is reported
            // on the status line.
            if (plan.isReady) column.addButtons("Run bulk update" to { if (!state.executeSelectedBulkPlan()) status("Bulk update did not start") })
        }
        snapshot.bulkSummary?.takeIf { progress?.isRunning != true }?.let {
            column.addView(line("Bulk update finished: ${it.successCount} updated, ${it.failedCount} failed, " +
                "${it.skippedCount} skipped" + if (it.cancelled) ", cancelled (${it.cancelledCount})" else ""))
        }
    }

    private fun reinstallSection(column: LinearLayout) {
        val candidates = state.signatureReinstallCandidates()
        // A new reinstall is offered only while none is in progress.
        if (candidates.isNotEmpty() && snapshot.moduleReinstall == null) {
            column.addView(line("Signature changed: ${candidates.joinToString { it.module.label }} can only be updated by reinstalling"))
            column.addButtons("Reinstall ${candidates.size} modules" to {
                if (!state.startModuleReinstalls(candidates)) status("Reinstall did not start")
            })
        }
        val status = snapshot.moduleReinstall ?: return
        val checkpoint = status.checkpoint
        val manager = state.moduleReinstaller
        val finished = checkpoint?.phase in listOf(ModuleReinstallPhase.COMPLETE, ModuleReinstallPhase.CANCELLED)
        // The count includes the module being worked on: one done of three in progress reads 2/3,
        // and a finished run with three done reads 3/3.
        column.addView(line("Reinstall ${status.completedCount + if (finished) 0 else 1}/${status.totalCount}: " +
            "${checkpoint?.request?.label ?: "preparing"} ${checkpoint?.phase?.name?.lowercase().orEmpty()}" +
            (status.issue?.let { ", problem: ${it.name.lowercase()}" } ?: "") +
            (status.installFailure?.let { ", install failed: ${it.reason}" } ?: "") +
            (status.uninstallFailure?.let { ", uninstall failed" } ?: "")))
        // Buttons follow the phase; with no checkpoint or any other phase, cancel is offered only
        // while the reinstaller is not busy.
        when (checkpoint?.phase) {
            ModuleReinstallPhase.WAITING_UNINSTALL -> column.addButtons(
                "Uninstall with system" to { manager.continueUninstall() },
                "Retry root uninstall" to { manager.retryRootUninstall() },
                "Cancel reinstall" to { manager.cancel() },
            )
            ModuleReinstallPhase.READY_INSTALL -> column.addButtons(
                "Install with root" to { manager.continueRootInstall() },
                "Install with system" to { manager.useSystemInstaller() },
                "Cancel reinstall" to { manager.cancel() },
            )
            ModuleReinstallPhase.COMPLETE, ModuleReinstallPhase.CANCELLED -> column.addButtons("Dismiss" to { manager.dismissFinished() })
            else -> if (!status.busy) column.addButtons("Cancel reinstall" to { manager.cancel() })
        }
    }

    /** Hands the reinstall step that needs the system to its installer or uninstaller. */
    private fun handleReinstallAction(action: ModuleReinstallAction?) {
        // The id is set before the uninstall launches so its result can be matched; any
        // RuntimeException from a launch, such as a missing activity, clears it and reports the
        // hand-off as failed.
        action ?: return
        try {
            if (action.uninstall) {
                pendingUninstallId = action.request.id
                startActivityForResult(SystemModuleUninstaller.intent(action.request.packageName), REQUEST_UNINSTALL)
            } else {
                // An install action must carry an APK; a null one throws IllegalStateException,
                // which the catch handles like a failed launch.
                SystemApkInstaller.launchInstaller(this, checkNotNull(action.apk).file)
            }
        } catch (error: RuntimeException) {
            AppLog.e("reinstall_handoff_failed", "uninstall=${action.uninstall}", error)
            pendingUninstallId = null
            state.moduleReinstaller.handoffFailed(ModuleReinstallIssue.HANDOFF_FAILED)
        }
    }

    /** Installs a downloaded APK through the system installer, which needs the unknown-sources grant. */
    internal fun installWithSystem(apk: VerifiedApk) {
        // Without the unknown-sources grant the settings screen opens and nothing starts; the user
        // has to press again.
        if (!SystemApkInstaller.canInstall(this)) {
            status("Allow installing apps for ScopeView, then try again")
            SystemApkInstaller.openUnknownSourceSettings(this)
            return
        }
        // tryBeginSystemInstall refuses a second hand-off while one runs; status returns Unit, so
        // returning it just ends the method.
        if (!state.tryBeginSystemInstall(apk)) return status("Another install is running")
        try {
            SystemApkInstaller.launchInstaller(this, apk.file)
            // Recorded only after launchInstaller returned; a throwing launch instead cancels the
            // hand-off begun above.
            state.onSystemInstallerLaunched(apk.packageName)
        } catch (error: RuntimeException) {
            AppLog.e("system_installer_failed", "package=${apk.packageName}", error)
            state.cancelSystemInstallHandoff(apk.packageName)
        }
    }

    private fun settingsPage(column: LinearLayout) {
        // Stores are created again on every rebuild, so each row shows the saved value; toggles
        // get the opposite of the shown value through toggleRow.
        val appearance = AppearancePreferences(this)
        val autostart = AutostartSettings(this)
        val background = BackgroundUpdateStore(this)
        val cleanup = AutomaticApkCleanup(this)
        val shortcut = ShortcutNotification(this)
        val source = RepositorySourceStore(this)
        val sources = listOf(RepositorySources.PRIMARY, RepositorySources.BACKUP, RepositorySources.EDGEONE)
        val battery = BatteryOptimizationAccess(this)
        column.settingRow("Theme", appearance.themeMode.name.lowercase()) {
            // recreate() runs onCreate again, where applyAppearance applies the new choice while
            // the retained state keeps running.
            appearance.themeMode = ThemeMode.entries.next(appearance.themeMode)
            recreate()
        }
        column.settingRow("Dynamic colors", onOff(appearance.dynamicColors)) {
            appearance.dynamicColors = !appearance.dynamicColors
            recreate()
        }
        column.toggleRow("Collapse module actions", appearance.collapseModuleActions) { appearance.collapseModuleActions = it }
        column.toggleRow("Tabs at bottom", homeTabs.getBoolean("tabs_bottom", true)) {
            homeTabs.edit().putBoolean("tabs_bottom", it).apply()
            // Moving the tabs takes effect at once; the settingRow refresh then redraws the page.
            layoutTabs()
        }
        column.toggleRow("Updates tab first", homeTabs.getBoolean("updates_first", false)) {
            // Only stored here; homeOrder reads it, so tab order changes at the next refresh and
            // the first page changes on the next fresh start.
            homeTabs.edit().putBoolean("updates_first", it).apply()
        }
        column.settingRow("Repository source", source.baseUrl) {
            // Cycles through the three sources and wraps: from the third, (2 + 1) % 3 picks the
            // first, and an unknown stored value has index -1, so it also moves to the first.
            source.baseUrl = sources[(sources.indexOf(source.baseUrl) + 1) % sources.size]
            state.refreshModuleCatalog("repository_source_changed")
            state.discovery.refresh()
        }
        column.toggleRow("Background update check", background.enabled) {
            // The update job holds the store's lock through its whole check, so the switch waits off the main thread.
            io.execute {
                background.enabled = it
                BackgroundUpdateScheduler.sync(this)
                // settingRow refreshes as soon as this task is queued, possibly before the switch
                // is stored; this second refresh shows the stored value.
                runOnUiThread(::refresh)
            }
        }
        column.toggleRow("Automatic APK cleanup", cleanup.enabled) {
            cleanup.enabled = it
            BackgroundUpdateScheduler.sync(this)
        }
        column.toggleRow("Boot restore", autostart.bootEnabled) {
            autostart.bootEnabled = it
            // The boot switch affects both the update scheduler and root boot restore, so both
            // resync.
            BackgroundUpdateScheduler.sync(this)
            RootBootRestore.sync(this)
        }
        column.toggleRow("Recovery service", autostart.recoveryEnabled) {
            autostart.recoveryEnabled = it
            Autostart.sync(this)
            // Turning the service on asks for a battery exemption only when the helper says to ask
            // automatically, marking that request first.
            if (it && battery.shouldRequestAutomatically()) {
                battery.markAutoRequested()
                startActivity(battery.requestIntent())
            }
        }
        column.toggleRow("Shortcut notification", shortcut.enabled) {
            shortcut.enabled = it
            requestNotificationPermission()
            io.execute { ShortcutNotification(this).sync() }
        }
        column.settingRow("Battery optimisation", if (battery.isExempt()) "not restricted" else "restricted") {
            // When already exempt the settings screen opens; otherwise the exemption request
            // starts.
            startActivity(if (battery.isExempt()) battery.settingsIntent() else battery.requestIntent())
        }
        column.addButtons(
            "Export settings" to {
                // The JSON is written only after the picker returns, in onActivityResult under
                // REQUEST_EXPORT.
                startActivityForResult(Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("application/json").putExtra(Intent.EXTRA_TITLE, "scopeview-settings.json"), REQUEST_EXPORT)
            },
            "Import settings" to {
                startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("application/json"), REQUEST_IMPORT)
            },
            "Export logs" to { exportLogs(share = false) },
            "Share logs" to { exportLogs(share = true) },
        )
        lastLogFile?.let { column.addView(line("Last log export: ${it.name}")) }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The uninstall result is handled before the data check, since it carries no document;
        // only RESULT_OK counts as uninstalled, and the id is cleared either way.
        if (requestCode == REQUEST_UNINSTALL) {
            pendingUninstallId?.let { state.moduleReinstaller.uninstallReturned(it, resultCode == RESULT_OK) }
            pendingUninstallId = null
            return
        }
        // Export and import need RESULT_OK and a document URI; a cancelled picker ends here.
        val uri = data?.data?.takeIf { resultCode == RESULT_OK } ?: return
        when (requestCode) {
            REQUEST_EXPORT -> io.execute {
                val result = runCatching {
                    val body = ConfigBackupStore.export(this)
                    // Mode "wt" truncates the target, so writing over a longer file leaves no old
                    // bytes; a null stream becomes a failure through checkNotNull.
                    checkNotNull(contentResolver.openOutputStream(uri, "wt")).use { it.write(body.toByteArray()) }
                }
                AppLog.i("settings_export", "ok=${result.isSuccess}")
                runOnUiThread { status(if (result.isSuccess) "Settings exported" else "Settings export failed") }
            }
            REQUEST_IMPORT -> io.execute {
                val result = runCatching {
                    // The whole document is read into memory and decoded as UTF-8 before import.
                    val body = checkNotNull(contentResolver.openInputStream(uri)).use { it.readBytes().decodeToString() }
                    ConfigBackupStore.import(this, body)
                }
                AppLog.i("settings_import", "ok=${result.isSuccess}")
                runOnUiThread {
                    // A successful import goes through applyImport on the main thread; a failure
                    // only sets the status line.
                    result.onSuccess(::applyImport).onFailure { status("Settings import failed") }
                }
            }
        }
    }

    /** Re-applies what an import changed: Discover lists, channel, ignored updates, sources, jobs, look. */
    private fun applyImport(result: ConfigBackupStore.ImportResult) {
        // Closed meanwhile: the next start reads the imported settings and syncs the jobs.
        if (isDestroyed) return
        val discovery = state.discovery
        // Saved packages sync by difference: with {a, b} saved now and {b, c} imported, a is
        // unsaved, c is saved and b is left alone.
        result.savedPackages?.let { saved ->
            val current = discovery.current().savedPackages
            (current - saved).forEach { discovery.setSaved(it, false) }
            (saved - current).forEach { discovery.setSaved(it, true) }
        }
        result.blockedPackages?.let(discovery::replaceBlockedPackages)
        // When the file has an override, a known channel name is set, while a null or unknown name
        // falls back to following the manager channel.
        if (result.hasChannelOverride) {
            result.channelOverride?.let { name -> ReleaseChannel.entries.firstOrNull { it.name == name } }
                ?.let(discovery::setChannel) ?: discovery.followManagerChannel()
        }
        state.reloadIgnoredUpdates()
        state.reloadCustomSources()
        syncBackgroundJobs()
        status("Settings imported: ${result.restoredPreferences} groups")
        // Comes last, after every store is updated, so the rebuilt activity reads the imported
        // appearance and tab settings.
        recreate()
    }

    /** Writes the diagnostic log file off the main thread, then offers it to share. */
    private fun exportLogs(share: Boolean) {
        // Capture and summary are built on the main thread from the current snapshot and expanded
        // set; the io task only writes them out.
        val capture = DiagnosticCapture(
            state = snapshot,
            screen = PAGE_NAMES[page],
            tab = page,
            expandedNotesPackages = expanded.filter { it.startsWith("notes:") }.map { it.removePrefix("notes:") }.toSet(),
            updatesDeferred = deferred.isActive,
        )
        val summary = "apps=${snapshot.apps.size} modules=${snapshot.modules.size} updates=${snapshot.updates.size} " +
            "root=${snapshot.rootAccess} catalog=${snapshot.moduleCatalogReadStatus}\n" +
            "background_check ${BackgroundUpdateStore(this).diagnosticSummary()}"
        status("Exporting logs...")
        io.execute {
            // Writing is timed as the LOG_EXPORT work stage; a failure is logged and becomes null.
            val file = runCatching { WorkPerformance.measure(WorkStage.LOG_EXPORT) { LogExporter.create(this, summary, capture) } }
                .onFailure { AppLog.e("log_export_failed", "share=$share", it) }.getOrNull()
            runOnUiThread {
                if (file == null) return@runOnUiThread status("Log export failed")
                // Kept for the settings page, which shows its name on the next rebuild.
                lastLogFile = file
                status("Logs exported: ${file.name}")
                if (share) startActivity(Intent.createChooser(LogExporter.shareIntent(this, file), "Share logs"))
            }
        }
    }

    // ---- long screenshot ----

    private fun beginCapture() {
        // Opens the deferral window; from here, state notifications only store their snapshot
        // until endCapture.
        deferred.begin()
    }

    private fun endCapture() {
        // When end hands back a deferred value, onSnapshot runs once and reads the snapshot field,
        // which already holds the newest state.
        deferred.end()?.let { onSnapshot() }
    }

    /**
     * Draws the whole page, not just the visible part, into one image. Updates are held back
     * like in a system scroll capture, so the page does not change while it is drawn.
     */
    private fun longScreenshot() {
        // The column is drawn rather than the scroll view, since its height covers the whole
        // content.
        val content = columns[page]
        beginCapture()
        try {
            // Sizes are at least 1 because createBitmap rejects zero, which a column that was
            // never laid out has; the surface color is painted first so areas without a background
            // are not transparent in the PNG.
            val bitmap = Bitmap.createBitmap(content.width.coerceAtLeast(1), content.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            Canvas(bitmap).apply {
                drawColor(MaterialColors.getColor(content, com.google.android.material.R.attr.colorSurface))
                content.draw(this)
            }
            // Saved under the app's external files directory, or an internal screenshots folder
            // when that is unavailable; the name carries the page and the current time in
            // milliseconds.
            val file = File(getExternalFilesDir("screenshots") ?: File(filesDir, "screenshots").apply { mkdirs() },
                "ScopeView-${PAGE_NAMES[page]}-${System.currentTimeMillis()}.png")
            // PNG is lossless, so the quality value of 100 has no effect.
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            AppLog.i("long_screenshot_saved", "page=${PAGE_NAMES[page]} height=${bitmap.height}")
            status("Screenshot saved: ${file.name}")
        } finally {
            // Runs even when drawing or writing throws, so deferred snapshots are always released.
            endCapture()
        }
    }

    // ---- small view helpers ----

    internal fun status(message: String) {
        // Each call replaces the previous message.
        statusLine.text = message
    }

    private fun button(text: String, name: String, click: () -> Unit) = MaterialButton(this).apply {
        this.text = text
        useWrappingLabel()
        // The click runs inside performance.action under the given name, so its time is recorded
        // with the current screen context.
        setOnClickListener { view -> performance.action(name, view) { click() } }
    }

    private fun LinearLayout.addButtons(vararg actions: Pair<String, () -> Unit>) {
        // Splits into grids of at most four, so six actions give grids of four and two. Each
        // record name is the label lowercased with spaces as underscores, cut to 40 characters.
        actions.toList().chunked(4).forEach { chunk ->
            addView(ResponsiveButtonGrid(context, dp(8)).apply {
                chunk.forEach { (text, click) -> addModeButton(button(text, text.lowercase().replace(' ', '_').take(40), click)) }
            })
        }
    }

    /** A setting as a label beside a button that shows its value and changes it. */
    private fun LinearLayout.settingRow(title: String, value: String, click: () -> Unit) {
        addView(AdaptiveRowLayout(context, dp(200), dp(8)).apply {
            addView(line(title))
            // Every setting click is followed by refresh, so the button shows the changed value.
            addView(button(value, "setting_" + title.lowercase().replace(' ', '_')) { click(); refresh() })
        })
    }

    private fun LinearLayout.toggleRow(title: String, value: Boolean, change: (Boolean) -> Unit) =
        settingRow(title, onOff(value)) { change(!value) }

    private fun onOff(value: Boolean) = if (value) "On" else "Off"

    /**
     * Steps to the next entry and wraps, so the last gives the first; a value not in the list has
     * index -1 and also gives the first.
     */
    private fun <E : Enum<E>> List<E>.next(value: E): E = this[(indexOf(value) + 1) % size]

    private companion object {
        /**
         * Page indices from 0 to 3; they index the four-element pages, bodies, anchors and
         * PAGE_NAMES lists, so they must stay in that range and order.
         */
        const val APPS = 0
        const val UPDATES = 1
        const val DISCOVER = 2
        const val SETTINGS = 3
        val PAGE_NAMES = listOf("apps", "updates", "discover", "settings")
        /**
         * These codes route results in onActivityResult and onRequestPermissionsResult, so each
         * must differ from the others.
         */
        const val REQUEST_EXPORT = 1
        const val REQUEST_IMPORT = 2
        const val REQUEST_UNINSTALL = 3
        const val REQUEST_NOTIFICATIONS = 4
        /**
         * Bundle keys for the saved page and the uninstall awaiting its result.
         */
        const val KEY_PAGE = "page"
        const val KEY_UNINSTALL = "pending_uninstall"
    }
}
