/*
 * Lifecycle of a release-notes fetch: in progress, done, or failed.
 */
package io.github.rennetor.scopeview

enum class ReleaseNotesStatus { LOADING, READY, FAILED }
