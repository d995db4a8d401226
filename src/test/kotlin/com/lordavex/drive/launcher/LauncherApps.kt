package com.lordavex.drive.launcher

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import org.robolectric.Shadows.shadowOf

// A user's app as the package manager lists it: the package, with one MAIN/LAUNCHER activity [pkg].Main.
internal fun installLauncherApp(ctx: Context, pkg: String, label: String? = null, category: Int = ApplicationInfo.CATEGORY_UNDEFINED): ComponentName {
    shadowOf(ctx.packageManager).installPackage(PackageInfo().apply {
        packageName = pkg
        applicationInfo = ApplicationInfo().apply { packageName = pkg; this.category = category; nonLocalizedLabel = label }
    })
    return addLauncherActivity(ctx, ComponentName(pkg, "$pkg.Main"))
}

// Gives an installed package a MAIN/LAUNCHER activity.
internal fun addLauncherActivity(ctx: Context, cn: ComponentName): ComponentName = cn.also {
    shadowOf(ctx.packageManager).apply {
        addActivityIfNotPresent(it)
        addIntentFilterForActivity(it, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }
}
