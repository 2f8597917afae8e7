/*
 * The two screens StartupPolicy can choose to open at launch.
 */
package io.github.rennetor.scopeview.domain

enum class StartupDestination { UPDATES, DISCOVER }
