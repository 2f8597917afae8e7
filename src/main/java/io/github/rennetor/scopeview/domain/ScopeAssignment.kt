/*
 * Pairs a module package with an app package for one user; scopeEnabled defaults to null.
 */
package io.github.rennetor.scopeview.domain

data class ScopeAssignment(
    val modulePackageName: String,
    val appPackageName: String,
    val userId: Int,
    val moduleEnabled: Boolean,
    val scopeEnabled: Boolean? = null,
)
