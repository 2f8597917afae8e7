/*
 * True when the update has no custom repository, or when sources maps its package to that same
 * repository.
 */
package io.github.rennetor.scopeview.domain

fun ModuleUpdate.matchesCustomSource(sources: Map<String, GitHubRepository>): Boolean =
    customRepository == null || sources[packageName] == customRepository
