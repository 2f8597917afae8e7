/*
 * Builds the Discover page from two inputs: discovery.current() for the feed, marks, channel and
 * details, and the ScopeViewSnapshot passed to render for installed modules and install progress.
 * Each render clears and rebuilds the header and list views. Each button either writes a
 * "discovery_ui" preference through save, which then calls activity.refresh, or calls a
 * DiscoveryState method. Images are fetched on one background thread and kept in memory by URL; a
 * successful decode calls refresh, so the rebuilt views pick up the bitmap. close stops that
 * thread.
 */
package io.github.rennetor.scopeview

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.text.Editable
import android.text.Html
import android.text.TextWatcher
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.edit
import com.google.android.material.R as MaterialR
import io.github.rennetor.scopeview.data.AvatarDiskCache
import io.github.rennetor.scopeview.domain.DiscoveryAuthor
import io.github.rennetor.scopeview.domain.DiscoveryFeed
import io.github.rennetor.scopeview.domain.DiscoveryFeedMode
import io.github.rennetor.scopeview.domain.DiscoveryModule
import io.github.rennetor.scopeview.domain.DiscoverySortOrder
import io.github.rennetor.scopeview.domain.ReadmeHtml
import io.github.rennetor.scopeview.domain.ReleaseChannel
import java.io.File
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import javax.net.ssl.HttpsURLConnection

/**
 * The Discover page: feed modes, sort, search, hide filters (preferences "discovery_ui"),
 * bookmarks, blocking, read and unseen marks, channel, details with README and avatars, and
 * install from Discover. Its views live in [root]; the activity calls [render] on each change.
 */
internal class DiscoveryPane(
    private val activity: MainActivity,
    private val discovery: DiscoveryState,
    private val state: ScopeViewState,
    val performance: UiPerformance,
) {
    /**
     * Holds the keys mode, sort_order, hide_installed, hide_saved and limit; render reads them all
     * on every call.
     */
    private val preferences = activity.getSharedPreferences("discovery_ui", Context.MODE_PRIVATE)
    private val avatars = AvatarDiskCache(File(activity.cacheDir, "avatars"))
    /** Decoded avatars and README images by URL; a URL in [requested] is never fetched twice. */
    private val bitmaps = ConcurrentHashMap<String, Bitmap>()
    /**
     * A URL stays here even after a failed fetch or an undecodable image, so that image stays
     * blank for the life of this pane.
     */
    private val requested = ConcurrentHashMap.newKeySet<String>()
    /**
     * A single thread, so image fetches run one after another in the order they were requested.
     */
    private val fetcher = Executors.newSingleThreadExecutor { Thread(it, "scopeview-discover-images") }
    /**
     * Package whose details are open; at most one row is expanded at a time, and null means none.
     */
    private var expanded: String? = null
    private val header = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
    private val list = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
    // The search field is kept across renders so typing keeps focus.
    private val search = EditText(activity).apply {
        hint = "Search Discover"
        isSingleLine = true
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            // Every keystroke triggers a refresh, and render then filters the feed with the new
            // query.
            override fun afterTextChanged(s: Editable?) = activity.refresh()
        })
    }
    val root = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        addView(header)
        addView(search)
        addView(list)
    }

    /**
     * A missing or unknown stored name falls back to the default; for example, a stale "mode"
     * value gives NEW.
     */
    private inline fun <reified E : Enum<E>> choice(key: String, default: E): E =
        enumValues<E>().firstOrNull { it.name == preferences.getString(key, null) } ?: default

    private fun button(text: String, click: () -> Unit) =
        DiscoveryActionButton(this, activity, MaterialR.attr.materialButtonOutlinedStyle).apply {
            this.text = text
            useWrappingLabel()
            setOnClickListener { click() }
        }

    /**
     * Splits the buttons into rows of at most four, so nine buttons become grids of 4, 4 and 1.
     */
    private fun grid(vararg buttons: Pair<String, () -> Unit>) = buttons.toList().chunked(4).map { chunk ->
        ResponsiveButtonGrid(activity, activity.dp(8)).apply {
            chunk.forEach { (text, click) -> addModeButton(button(text, click)) }
        }
    }

    fun render(scope: ScopeViewSnapshot) {
        val snapshot = discovery.current()
        val mode = choice("mode", DiscoveryFeedMode.NEW)
        val sort = choice("sort_order", DiscoverySortOrder.DEFAULT)
        val hideInstalled = preferences.getBoolean("hide_installed", true)
        val hideSaved = preferences.getBoolean("hide_saved", false)
        // Starts at 20 and grows by 20 with each Show more.
        val limit = preferences.getInt("limit", 20)
        val unseen = DiscoveryFeed.unseenCount(
            snapshot.modules, snapshot.seenPackages, snapshot.unseenInitialized, snapshot.blockedPackages
        )
        val feed = DiscoveryFeed.select(
            modules = snapshot.modules,
            mode = mode,
            query = search.text.toString(),
            hideInstalled = hideInstalled,
            installed = scope.modules.map { it.packageName }.toSet(),
            saved = snapshot.savedPackages,
            readVersions = snapshot.readVersions,
            firstSeen = snapshot.firstSeen,
            baselineAtMillis = snapshot.baselineAtMillis,
            channel = snapshot.channel,
            sortOrder = sort,
            hideSaved = hideSaved,
            seenPackages = snapshot.seenPackages,
            unseenInitialized = snapshot.unseenInitialized,
            blockedPackages = snapshot.blockedPackages,
        )
        header.removeAllViews()
        header.addView(activity.line(when {
            snapshot.loading -> "Loading Discover..."
            snapshot.hasError -> "Discover failed: ${snapshot.errorMessage ?: snapshot.error}"
            else -> "${feed.size} of ${snapshot.modules.size} modules, channel ${snapshot.channel}, $unseen unseen"
        }))
        // Each title is the capitalized lowercase entry name, with the unseen count added for
        // UNSEEN and brackets around the current mode, for example "[New]" or "Unseen (3)".
        val modes = DiscoveryFeedMode.entries.map { entry ->
            val title = entry.name.lowercase().replaceFirstChar { it.uppercase() } +
                if (entry == DiscoveryFeedMode.UNSEEN) " ($unseen)" else ""
            (if (entry == mode) "[$title]" else title) to { save { putString("mode", entry.name) } }
        }
        val channels = ReleaseChannel.entries
        (grid(*modes.toTypedArray()) + grid(
            "Sort: ${sort.name.lowercase()}" to {
                // (ordinal + 1) % 2 toggles between the first two sort entries: 0 goes to 1 and 1
                // goes to 0.
                save { putString("sort_order", DiscoverySortOrder.entries[(sort.ordinal + 1) % 2].name) }
            },
            "Hide installed: ${onOff(hideInstalled)}" to { save { putBoolean("hide_installed", !hideInstalled) } },
            "Hide saved: ${onOff(hideSaved)}" to { save { putBoolean("hide_saved", !hideSaved) } },
            "Channel: ${snapshot.channel}" to {
                // Cycles through every channel and wraps from the last to the first; with three
                // entries, ordinal 2 goes to 0.
                discovery.setChannel(channels[(snapshot.channel.ordinal + 1) % channels.size])
            },
            "Follow manager channel" to { discovery.followManagerChannel() },
            "Refresh Discover" to { discovery.refresh() },
            "Mark all seen" to { discovery.markSeen(feed.map { it.packageName }) },
            "Unblock all (${snapshot.blockedPackages.size})" to { discovery.replaceBlockedPackages(emptySet()) },
        )).forEach(header::addView)

        list.removeAllViews()
        // Shows only the first limit entries: a feed of 45 with limit 20 shows 20 plus Show more,
        // and after one tap it shows 40.
        feed.take(limit).forEach { module -> list.addView(moduleView(module, snapshot, scope)) }
        if (feed.size > limit) {
            // The limit is capped at 2,000, however often Show more is tapped.
            grid("Show more" to { save { putInt("limit", (limit + 20).coerceAtMost(2_000)) } }).forEach(list::addView)
        }
    }

    private fun moduleView(module: DiscoveryModule, snapshot: DiscoverySnapshot, scope: ScopeViewSnapshot) =
        LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, activity.dp(8), 0, activity.dp(8))
            // Both tags identify the row by its package name, so code that walks the views can
            // find it.
            setTag(R.id.scroll_restore_anchor_key, "discover:${module.packageName}")
            setTag(R.id.diagnostic_module_package, module.packageName)
            val packageName = module.packageName
            val saved = packageName in snapshot.savedPackages
            // Marks appear in a fixed order (new, unread, unseen, saved), each as " [mark]" after
            // the title.
            val marks = listOfNotNull(
                "new".takeIf { DiscoveryFeed.isNew(module, snapshot.firstSeen, snapshot.baselineAtMillis) },
                "unread".takeIf { DiscoveryFeed.isUnread(module, snapshot.channel, snapshot.readVersions) },
                "unseen".takeIf { snapshot.unseenInitialized && packageName !in snapshot.seenPackages },
                "saved".takeIf { saved },
            )
            addView(LinearLayout(activity).apply {
                avatarUrl(module)?.let { url ->
                    addView(ImageView(activity).apply {
                        // A cached bitmap is shown at once; otherwise load starts a fetch, and the
                        // view stays empty until the render that follows the decode.
                        bitmaps[url]?.let(::setImageBitmap) ?: load(url, avatar = true)
                    }, LinearLayout.LayoutParams(activity.dp(40), activity.dp(40)))
                }
                addView(activity.line(
                    "${module.title} ($packageName)" + marks.joinToString("") { " [$it]" } + "\n" + module.summary
                ))
            })
            val open = expanded == packageName
            grid(
                (if (open) "Close" else "Details") to {
                    // Opening a row loads its details and marks the module read and seen; closing
                    // only collapses it.
                    expanded = if (open) null else packageName
                    if (!open) {
                        discovery.loadDetails(packageName)
                        discovery.markRead(module)
                        discovery.markSeen(packageName)
                    }
                    activity.refresh()
                },
                (if (saved) "Remove bookmark" else "Bookmark") to { discovery.setSaved(packageName, !saved) },
                "Hide module" to { discovery.setBlocked(packageName, true) },
            ).forEach(::addView)
            if (open) details(this, module, snapshot, scope)
        }

    private fun details(into: LinearLayout, module: DiscoveryModule, snapshot: DiscoverySnapshot, scope: ScopeViewSnapshot) {
        val packageName = module.packageName
        // The loading or retry line is added above whatever the module already holds, so the rest
        // of the details still render.
        when (packageName) {
            in snapshot.detailsLoading -> into.addView(activity.line("Loading details..."))
            in snapshot.detailsFailed -> grid("Retry details" to { discovery.loadDetails(packageName, retry = true) })
                .forEach(into::addView)
        }
        // Contributors' display names are used when there are any; otherwise the plain author
        // names are.
        val people = module.contributors.map { it.displayName }.ifEmpty { module.authors }
        into.addView(activity.line("By ${people.joinToString()}" + (module.starCount?.let { ", $it stars" } ?: "")))
        val install = installUi(scope, packageName)
        if (install.message.isNotEmpty()) into.addView(activity.line(install.message))
        if (install.canUseSystemInstaller) {
            // The system-installer button needs a prepared APK and no active update phase, as
            // installUi reports.
            scope.preparedApks[packageName]?.let { apk ->
                grid("Install with system installer" to { activity.installWithSystem(apk) }).forEach(into::addView)
            }
        }
        // The release the selected channel selects comes first, then the newest others.
        (listOfNotNull(module.selectedRelease(snapshot.channel)) + module.releases.sortedWith(DiscoveryReleaseNewestFirst()))
            .distinctBy { it.tag }.take(3).forEach { release ->
            into.addView(activity.line("${release.tag} (${release.channel}) ${release.title}\n${release.notesSummary}"))
            // No asset buttons are offered while an install phase runs; a false return from
            // installDiscoveryAsset means nothing started.
            if (!install.busy) {
                grid(*release.assets.map { asset ->
                    "Install ${asset.name}" to {
                        if (!state.installDiscoveryAsset(module, release, asset)) activity.status("Install not started: busy")
                    }
                }.toTypedArray()).forEach(into::addView)
            }
        }
        module.readmeHtml?.let { html ->
            val prepared = ReadmeHtml.prepare(html, module.sourceUrl ?: module.homepageUrl ?: module.url ?: "https://github.com/")
            into.addView(TextView(activity).apply {
                text = ReadmeTypography.render(this, prepared.html, Html.ImageGetter { source ->
                    val spec = prepared.images.firstOrNull { it.key == source } ?: return@ImageGetter null
                    // An image not yet cached is drawn as nothing while load fetches it; the image
                    // appears after the refresh that follows its decode.
                    val bitmap = bitmaps[spec.sourceUrl] ?: return@ImageGetter null.also { load(spec.sourceUrl, avatar = false) }
                    // Images are drawn at their own size, narrowed to the page width.
                    val width = bitmap.width.coerceAtMost(activity.resources.displayMetrics.widthPixels - activity.dp(32))
                    BitmapDrawable(activity.resources, bitmap).apply {
                        // The height is scaled with the width to keep the aspect ratio: a
                        // 2000×1000 bitmap narrowed to 1048 gets bounds 1048×524. coerceAtLeast(1)
                        // keeps the division off zero.
                        setBounds(0, 0, width, bitmap.height * width / bitmap.width.coerceAtLeast(1))
                    }
                })
            })
        }
    }

    /** Install state of a package started from Discover, read from the ScopeViewState snapshot. */
    private fun installUi(scope: ScopeViewSnapshot, packageName: String): DiscoveryInstallUi {
        // The first matching case wins: an active phase, then a root install success, then a root
        // install failure, then a download error.
        val phase = scope.updatePhases[packageName]
        val message = when {
            // Without a progress value the percent is left out, leaving "Install: <phase> ".
            phase != null -> "Install: ${phase.name.lowercase()} ${scope.downloadProgress[packageName]?.let { "$it%" }.orEmpty()}"
            packageName in scope.rootInstallSuccesses -> "Installed ${scope.rootInstallSuccesses[packageName]?.versionName}"
            packageName in scope.rootInstallFailures -> "Root install failed: ${scope.rootInstallFailures[packageName]?.reason}"
            packageName in scope.downloadErrors -> "Download failed: ${scope.downloadErrors[packageName]}"
            else -> ""
        }
        return DiscoveryInstallUi(
            busy = phase != null,
            message = message,
            canUseSystemInstaller = phase == null && packageName in scope.preparedApks,
        )
    }

    /**
     * Takes the first contributor with an avatar; failing that, the first author name for which a
     * DiscoveryAuthor built from it has an avatar URL.
     */
    private fun avatarUrl(module: DiscoveryModule): String? =
        module.contributors.firstNotNullOfOrNull { it.avatarUrl }
            ?: module.authors.firstNotNullOfOrNull { DiscoveryAuthor(it, it).avatarUrl }

    /**
     * Fetches an image over HTTPS off the main thread; avatars go through the disk cache. The
     * page is drawn again once it is decoded.
     */
    private fun load(url: String, avatar: Boolean) {
        if (!requested.add(url)) return
        fetcher.execute {
            // An avatar is read from the disk cache first and fetched only on a miss. readNBytes
            // stops at MAX_IMAGE_BYTES. Only avatar bytes fetched from the network are written
            // back to the cache.
            val bytes = WorkPerformance.measure(if (avatar) WorkStage.AUTHOR_AVATAR else WorkStage.README_IMAGE) {
                (if (avatar) avatars.read(url) else null) ?: runCatching {
                    (URL(url).openConnection() as HttpsURLConnection).run {
                        connectTimeout = 10_000
                        readTimeout = 10_000
                        inputStream.use { it.readNBytes(MAX_IMAGE_BYTES) }
                    }
                }.onFailure {
                    AppLog.w("discover_image_failed", "avatar=$avatar reason=${it.javaClass.simpleName}")
                }.getOrNull()?.also { if (avatar) avatars.write(url, it) }
            }
            // If BitmapFactory cannot decode the bytes it returns null, and the task ends without
            // a refresh.
            val bitmap = bytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size) } ?: return@execute
            bitmaps[url] = bitmap
            // The views are rebuilt on the main thread, where render has to run.
            activity.runOnUiThread { activity.refresh() }
        }
    }

    private fun save(change: android.content.SharedPreferences.Editor.() -> Unit) {
        // commit = true writes the preferences to disk before returning, then the refresh renders
        // with the new value.
        preferences.edit(commit = true, action = change)
        activity.refresh()
    }

    private fun onOff(value: Boolean) = if (value) "on" else "off"

    fun close() {
        // shutdownNow interrupts a fetch in progress and drops the queued ones, so their images
        // never arrive.
        fetcher.shutdownNow()
    }

    private companion object {
        /**
         * 2 MiB cap on the bytes read for one image, whether avatar or README.
         */
        const val MAX_IMAGE_BYTES = 2 * 1024 * 1024
    }
}
