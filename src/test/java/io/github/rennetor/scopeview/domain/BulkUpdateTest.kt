/*
 * Builds a bulk-update plan from four modules installed at version code 1 and runs it through
 * BulkUpdateQueue with a scripted execute step. The first test picks one of b's two assets and
 * skips c. It then checks how b's thrown error shows in the summary and in the progress snapshots.
 * The second test checks that cancelling after the first item leaves the rest unrun.
 */
package io.github.rennetor.scopeview.domain

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class BulkUpdateTest {
    private fun module(pkg: String) = InstalledModule(pkg, pkg, "1.0", 1, null, "")
    private fun asset(name: String) = ModuleAsset(name, "https://example.invalid/$name", 1, null)
    private fun update(pkg: String, vararg assets: ModuleAsset) =
        ModuleUpdate(pkg, UpdateState.UPDATE_AVAILABLE, "2-2.0", 2, assets.toList())

    private val modules = listOf(module("com.b.mod"), module("com.a.mod"), module("com.c.mod"), module("com.d.mod"))
    private val updates = mapOf(
        "com.a.mod" to update("com.a.mod", asset("a.apk")),
        "com.b.mod" to update("com.b.mod", asset("b-arm.apk"), asset("b-x86.apk")),
        "com.c.mod" to update("com.c.mod", asset("c.apk")),
        // Not newer than the installed 1-1.0, so it is never planned.
        "com.d.mod" to ModuleUpdate("com.d.mod", UpdateState.UPDATE_AVAILABLE, "1-1.0", 1, listOf(asset("d.apk"))),
    )

    @Test
    fun planWithOneSkippedItemRunsToSummary() {
        // Items come out as a, b, c, although the module list starts with b.
        val plan = BulkUpdatePlanner.create(modules, updates)
        assertEquals(listOf("com.a.mod", "com.b.mod", "com.c.mod"), plan.items.map { it.module.packageName })
        // Two assets need a user choice; c's single asset was picked automatically and is skipped.
        assertFalse(plan.isReady)
        // selectAsset and skip each return a plan or null, hence the !!; after them, two of the
        // three items stay selected.
        val ready = plan.selectAsset("com.b.mod", asset("b-x86.apk"))!!.skip("com.c.mod")!!
        assertTrue(ready.isReady)
        assertEquals(2, ready.selectedItemCount)

        val runs = mutableListOf<String>()
        val seen = mutableListOf<BulkUpdateProgress>()
        // For b, execute throws IllegalStateException through error(), and the queue records it
        // for that item instead of passing it on.
        val summary = BulkUpdateQueue().run(ready, BulkUpdateMode.REAL, execute = { item ->
            runs += item.module.packageName
            if (item.module.packageName == "com.b.mod") error("pm failed") else BulkUpdateOutcome.success()
        }, onProgress = { seen += it })

        // c was skipped, so execute runs only for a and b.
        assertEquals(listOf("com.a.mod", "com.b.mod"), runs)
        assertEquals(BulkUpdateSummary(BulkUpdateMode.REAL, 3, 1, 0, 1, 1, 0, false), summary)
        assertEquals("com.b.mod", seen.first { it.items[1].status == BulkUpdateItemStatus.RUNNING }.currentPackageName)
        // The failure reason is the exception's simple class name.
        assertEquals("IllegalStateException", seen.last().items[1].reason)
        assertFalse(seen.last().isRunning)
    }

    @Test
    fun cancelBetweenItemsLeavesTheRestCancelled() {
        val plan = BulkUpdatePlanner.create(modules, updates).skip("com.b.mod")!!
        var cancelled = false
        // execute raises the flag on its first call, which is for a, so isCancelled stops the
        // queue before c.
        val summary = BulkUpdateQueue().run(plan, BulkUpdateMode.REAL, execute = {
            cancelled = true
            BulkUpdateOutcome.success()
        }, isCancelled = { cancelled })
        assertEquals(BulkUpdateSummary(BulkUpdateMode.REAL, 3, 1, 0, 0, 1, 1, true), summary)
    }
}
