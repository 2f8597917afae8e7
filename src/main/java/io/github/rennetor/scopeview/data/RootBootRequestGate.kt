package io.github.rennetor.scopeview.data

internal class RootBootRequestGate {
  private var last: Request? = null

  // Returns null when the same request is already in flight or has succeeded.
  fun begin(enabled: Boolean, authorized: Boolean): Request? = synchronized(this) {
    if (last?.enabled != enabled || last?.authorized != authorized) {
      Request(enabled, authorized).also { last = it }
    } else null
  }

  @Synchronized
  fun finish(request: Request, success: Boolean) {
    if (!success && last === request) last = null
  }

  class Request(val enabled: Boolean, val authorized: Boolean)
}
