/*
 * Wraps a command's exit code and output; success needs exit code zero and no error-like output
 * line.
 */
package io.github.rennetor.scopeview.data

data class ManagerCommandResult(val exitCode: Int?, val output: String) {
    val succeeded: Boolean
        get() = exitCode == 0 && !ERROR.containsMatchIn(output)

    private companion object {
        val ERROR = Regex("(?im)^\\s*(?:Error\\b|.*Exception\\b|Permission Denial\\b)")
    }
}
