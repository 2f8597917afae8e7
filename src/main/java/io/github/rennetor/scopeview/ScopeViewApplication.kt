package io.github.rennetor.scopeview

import android.app.Application
import android.content.pm.ApplicationInfo

/**
 * Starts AppLog's file writer before any activity, service or receiver of the process logs; debug
 * records are kept only in debuggable builds.
 */
class ScopeViewApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        AppLog.initialize(filesDir, applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0)
    }
}
