package io.github.rennetor.scopeview

/**
 * Copies the view state together with the current page and selections for diagnostics.
 */
internal data class DiagnosticCapture(
    val state: ScopeViewSnapshot,
    val screen: String,
    val tab: Int,
    val selectedAppPackage: String? = null,
    val selectedModulePackages: Set<String> = emptySet(),
    val expandedNotesPackages: Set<String> = emptySet(),
    val pendingModuleBindings: Int = 0,
    /** Whether updates were being deferred when the capture was taken. */
    val updatesDeferred: Boolean = false,
    val capturedAtMillis: Long = System.currentTimeMillis()
)
