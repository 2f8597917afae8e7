/*
 * Progress of a root access request, starting from not yet known.
 */
package io.github.rennetor.scopeview

enum class RootAccessState { UNKNOWN, REQUESTING, GRANTED, FAILED }
