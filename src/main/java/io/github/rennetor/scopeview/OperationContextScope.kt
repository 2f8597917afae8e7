/*
 * Keeps a per-thread operation token that nested calls extend and then put back. withOperation
 * starts a root token with an id from createId, or appends a dotted segment to the current path;
 * withCaptured resumes a token read on another thread through capture; withSubject only overlays
 * the screen and package fields. Each one installs its token, runs the block and restores the
 * prior value in finally, so calls on one thread must nest strictly.
 */
package io.github.rennetor.scopeview

class OperationContextScope internal constructor(
    private val createId: () -> String,
) {
    private val local = ThreadLocal<OperationContextToken?>()

    fun current(): OperationContextToken? = local.get()

    fun capture(): OperationContextToken? = local.get()

    fun <T> withOperation(
        name: String,
        screen: String? = null,
        block: (OperationContextToken) -> T,
    ): T {
        val parent = local.get()
        val cleanedName = name.safeOperationName()
        // With a parent, the id and screen are inherited and the screen argument is ignored. For
        // example, parent path "load" and name "fetch item!" give "load.fetchitem".
        val nested = if (parent == null) {
            OperationContextToken(
                id = createId().safeId(),
                path = cleanedName,
                screen = screen?.take(80),
            )
        } else {
            parent.copy(path = parent.path.appendPath(cleanedName))
        }
        local.set(nested)
        try {
            return block(nested)
        } finally {
            restore(parent)
        }
    }

    fun <T> withCaptured(
        token: OperationContextToken?,
        childName: String,
        block: (OperationContextToken) -> T,
    ): T {
        // With no captured token this starts a fresh root, the same as withOperation without a
        // screen.
        if (token == null) return withOperation(childName, block = block)
        val parent = local.get()
        // The id and path are filtered again because the token may have been built elsewhere. The
        // thread's own current token is not merged in; it is only restored afterwards.
        val stabilizedParent = token.copy(
            id = token.id.safeId(),
            path = token.path.safePath(),
        )
        val nested = stabilizedParent.copy(
            path = stabilizedParent.path.appendPath(childName.safeOperationName()),
        )
        local.set(nested)
        try {
            return block(nested)
        } finally {
            restore(parent)
        }
    }

    fun <T> withSubject(
        screen: String?,
        modulePackageName: String?,
        appPackageName: String?,
        block: () -> T,
    ): T {
        val parent = local.get()
        // With no current token, a root with a fresh id and path "work" is made. Null arguments
        // keep the base value rather than clearing it.
        val base = parent ?: OperationContextToken(
            id = createId().safeId(),
            path = "work",
        )
        val subject = base.copy(
            screen = screen?.take(80) ?: base.screen,
            modulePackageName = modulePackageName?.take(320) ?: base.modulePackageName,
            appPackageName = appPackageName?.take(320) ?: base.appPackageName,
        )
        local.set(subject)
        try {
            return block()
        } finally {
            restore(parent)
        }
    }

    private fun restore(previous: OperationContextToken?) {
        // remove() is used instead of set(null) so that the thread's entry is dropped entirely.
        if (previous == null) {
            local.remove()
        } else {
            local.set(previous)
        }
    }

    private fun String.appendPath(child: String): String {
        val path = if (isBlank()) child else "$this.$child"
        return if (path.length <= MAX_OPERATION_PATH_CHARS) {
            path
        } else {
            // The ellipsis counts toward the limit. For example, a 125-char path becomes its first
            // 119 chars plus "…", which is 120 in total.
            path.take(MAX_OPERATION_PATH_CHARS - 1) + "…"
        }
    }

    /**
     * Keeps only letters, digits, '_' and '-', cuts the result to 40 chars, and falls back to
     * "operation" when nothing is left.
     */
    private fun String.safeId(): String =
        filter { it.isLetterOrDigit() || it == '_' || it == '-' }
            .take(MAX_OPERATION_ID_CHARS)
            .ifBlank { "operation" }

    /**
     * Dots are kept so that segment separators survive. There is no fallback, so the result can be
     * empty, which appendPath then treats as blank.
     */
    private fun String.safePath(): String =
        filter { it.isLetterOrDigit() || it == '_' || it == '-' || it == '.' }
            .take(MAX_OPERATION_PATH_CHARS)

    private fun String.safeOperationName(): String =
        filter { it.isLetterOrDigit() || it == '_' || it == '-' }
            .take(MAX_OPERATION_ID_CHARS)
            .ifBlank { "operation" }

    private companion object {
        const val MAX_OPERATION_ID_CHARS = 40
        const val MAX_OPERATION_PATH_CHARS = 120
    }
}
