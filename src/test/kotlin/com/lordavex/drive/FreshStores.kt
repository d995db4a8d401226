package com.lordavex.drive

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin

/**
 * Robolectric keeps one class loader for many tests, so the app's process-wide DataStore
 * singletons (preferencesDataStore delegates) would carry one test's settings into the next.
 * Before each test's application starts, this drops them; the next read opens a fresh store in
 * that test's own files dir, as a fresh process would.
 */
class FreshStores : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        listOf(
            "com.lordavex.drive.config.ConfigStoreKt" to "dataStore\$delegate",
            "com.lordavex.drive.ui.AmniThemeKt" to "themeStore\$delegate",
        ).forEach { (owner, field) ->
            val delegate = Class.forName(owner, true, Thread.currentThread().contextClassLoader)
                .getDeclaredField(field).apply { isAccessible = true }.get(null)
            delegate.javaClass.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(delegate, null)
        }
    }
}
