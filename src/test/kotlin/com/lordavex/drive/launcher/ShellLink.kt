package com.lordavex.drive.launcher

// CarApps keeps its helper link for the whole process; tests start each from no link.
internal fun resetShellLink() {
    CarApps.drop()
    for (f in listOf("sock", "out", "inp")) CarApps::class.java.getDeclaredField(f).apply { isAccessible = true }.let {
        (it.get(null) as? java.io.Closeable)?.let { c -> runCatching { c.close() } }; it.set(null, null)
    }
    CarApps.ready.value = false
}
