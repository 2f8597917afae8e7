/*
 * Names the stages timed by WorkPerformance.measure; each is logged lowercased with Locale.ROOT,
 * so renaming a constant changes its log label.
 */
package io.github.rennetor.scopeview

internal enum class WorkStage {
    MODULE_SCAN,
    SCOPE_READ,
    SCOPE_INDEX,
    MANAGER_CACHE,
    CATALOG_REFRESH,
    CATALOG_FETCH,
    CATALOG_PARSE,
    DETAIL_FETCH,
    DETAIL_PARSE,
    CATALOG_JOIN,
    RELEASE_FETCH,
    RELEASE_NOTES,
    BULK_UPDATE,
    SINGLE_UPDATE,
    APK_TRANSFER,
    APK_VALIDATE,
    ROOT_INSTALL,
    INSTALL_RECONCILE,
    ICON_LOAD,
    ICON_APPLY,
    OBSERVER_DISPATCH,
    SHORTCUT_SYNC,
    ROOT_SHORTCUT,
    BACKGROUND_CHECK,
    LOG_EXPORT,
    MODULE_INSPECT,
    APP_LABEL,
    APK_CACHE_SCAN,
    APK_CACHE_CLEAN,
    README_IMAGE,
    AUTHOR_AVATAR,
}
