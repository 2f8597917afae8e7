/*
 * The app theme choice: follow the system, or force light or dark.
 */
package io.github.rennetor.scopeview.domain

enum class ThemeMode { SYSTEM, LIGHT, DARK }
