/*
 * Classifies installer output by scanning it for system error tokens in order of appearance. The
 * first token with a known mapping decides the category. Null or blank output, output with no
 * tokens, and output whose tokens are all unmapped give OTHER.
 */
package io.github.rennetor.scopeview.domain

import java.util.Locale

enum class InstallFailureProblem {
    SIGNATURE_MISMATCH,
    DOWNGRADE,
    STORAGE,
    SDK,
    ABI,
    USER_RESTRICTED,
    INVALID_APK,
    CONFLICT,
    OTHER;

    companion object {
        /**
         * Word boundaries keep a token from matching inside a longer word, and IGNORE_CASE accepts
         * lowercase output.
         */
        private val systemErrorToken = Regex(
            "\\b(?:INSTALL_FAILED_[A-Z0-9_]+|INSTALL_PARSE_FAILED_[A-Z0-9_]+|DEPRECATED_SDK_VERSION)\\b",
            RegexOption.IGNORE_CASE
        )

        fun classify(output: String?): InstallFailureProblem {
            if (output.isNullOrBlank()) return OTHER
            for (match in systemErrorToken.findAll(output)) {
                // Uppercasing with Locale.ROOT lets lowercase matches compare equal to the
                // constants below.
                val token = match.value.uppercase(Locale.ROOT)
                val problem = when {
                    token == "INSTALL_FAILED_UPDATE_INCOMPATIBLE" -> SIGNATURE_MISMATCH
                    token == "INSTALL_FAILED_VERSION_DOWNGRADE" -> DOWNGRADE
                    token == "INSTALL_FAILED_INSUFFICIENT_STORAGE" -> STORAGE
                    token == "INSTALL_FAILED_OLDER_SDK" ||
                        token == "INSTALL_FAILED_DEPRECATED_SDK_VERSION" ||
                        token == "DEPRECATED_SDK_VERSION" -> SDK
                    token == "INSTALL_FAILED_CPU_ABI_INCOMPATIBLE" ||
                        token == "INSTALL_FAILED_NO_MATCHING_ABIS" -> ABI
                    token == "INSTALL_FAILED_USER_RESTRICTED" ||
                        token == "INSTALL_FAILED_ABORTED" -> USER_RESTRICTED
                    token == "INSTALL_FAILED_INVALID_APK" ||
                        token.startsWith("INSTALL_PARSE_FAILED_") -> INVALID_APK
                    token == "INSTALL_FAILED_DUPLICATE_PACKAGE" ||
                        token == "INSTALL_FAILED_CONFLICTING_PROVIDER" -> CONFLICT
                    else -> null
                }
                if (problem != null) return problem
            }
            return OTHER
        }
    }
}
