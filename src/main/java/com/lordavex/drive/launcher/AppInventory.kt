package com.lordavex.drive.launcher

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import com.lordavex.drive.gate.AppCategory
import com.lordavex.drive.media.MediaBrowserHub
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Enumerates the user-launchable apps and classifies them. Combines two
 * sources so audio apps never get missed:
 *   1. Apps with a MAIN/LAUNCHER activity (everything with an icon).
 *   2. The audible apps [MediaBrowserHub.discoverInstalledAudioPackages] already
 *      knows about — rendered from application info when they have no launcher
 *      entry.
 */
class AppInventory(private val context: Context) {

    /**
     * Package queries can block, so the whole scan runs off the main thread.
     */
    suspend fun load(): List<AppEntry> = withContext(Dispatchers.IO) {
        val pm = context.packageManager
        // Membership in this set overrides the classifier: any audible package is always MEDIA.
        val audible = MediaBrowserHub.discoverInstalledAudioPackages(context)

        // 1) Everything launchable, classified.
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        // A package with several launcher activities yields one entry each; the final distinctBy
        // keeps only the first.
        val activities = pm.queryIntentActivities(intent, 0)
        val fromLauncher = activities.mapNotNull { ri ->
            val ai = ri.activityInfo ?: return@mapNotNull null
            val pkg = ai.packageName
            // The launcher itself is never listed.
            if (pkg == context.packageName) return@mapNotNull null
            // An unreadable category falls back to CATEGORY_UNDEFINED and the classifier still
            // decides.
            val appCategory = runCatching { pm.getApplicationInfo(pkg, 0).category }
                .getOrDefault(ApplicationInfo.CATEGORY_UNDEFINED)
            val cat = if (pkg in audible) AppCategory.MEDIA
                      else AppClassifier.classify(pkg, appCategory)
            AppEntry(pkg, ai.name, ri.loadLabel(pm).toString(), cat)
        }

        // 2) Audible apps we saw that had NO launcher activity — add them as
        //    MEDIA so they at least appear in the grid.
        val seen = fromLauncher.mapTo(mutableSetOf()) { it.packageName }
        val extraAudible = audible.filter { it !in seen && it != context.packageName }
            .mapNotNull { pkg ->
                val ai = runCatching { pm.getApplicationInfo(pkg, 0) }.getOrNull()
                    ?: return@mapNotNull null
                // Fall back to the last package segment when the label can't be read.
                val label = runCatching { pm.getApplicationLabel(ai).toString() }
                    .getOrDefault(pkg.substringAfterLast('.'))
                // Empty when the package has no launch intent.
                val launch = pm.getLaunchIntentForPackage(pkg)?.component?.className ?: ""
                AppEntry(pkg, launch, label, AppCategory.MEDIA)
            }

        (fromLauncher + extraAudible)
            .distinctBy { it.packageName }
            .sortedBy { it.label.lowercase() }
    }
}
