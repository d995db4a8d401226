package com.lordavex.drive.media

import android.app.Notification
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification

/**
 * Messaging notifications → [MessageFeed]. Needs notification-listener
 * access. A notification is taken when its package matches one of
 * [MSG_PKGS] or its category is a message; group summaries and
 * notifications without a sender title are skipped.
 */
class AmniNotifListener : NotificationListenerService() {

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        try {
            // Skips this app's own notifications.
            if (sbn.packageName == packageName) return
            val n = sbn.notification ?: return
            // This is a case-insensitive substring match, so any package containing one of these
            // names counts.
            val isMsg = MSG_PKGS.any { sbn.packageName.contains(it, true) } ||
                n.category == Notification.CATEGORY_MESSAGE
            if (!isMsg) return
            // Group summaries are skipped because they only bundle child notifications that are
            // posted on their own.
            if (n.flags and Notification.FLAG_GROUP_SUMMARY != 0) return
            val sender = n.extras.getCharSequence("android.title")?.toString()
                ?.ifBlank { null } ?: return
            val body = n.extras.getCharSequence("android.text")?.toString() ?: ""
            val appLabel = try {
                packageManager.getApplicationLabel(
                    packageManager.getApplicationInfo(sbn.packageName, 0),
                ).toString()
            } catch (_: Throwable) {
                // Falls back to the last package segment, e.g. "org.example.app" gives "app".
                sbn.packageName.substringAfterLast('.')
            }
            // The second argument joins the notification key and its post time, so an update that
            // reuses the key but has a new post time gets a distinct id.
            MessageFeed.post(
                IncomingMsg(sbn.packageName, appLabel, sender, body, sbn.postTime),
                "${sbn.key}|${sbn.postTime}",
            )
        } catch (_: Throwable) {
            // best-effort
        }
    }

    companion object {
        private val MSG_PKGS =
            listOf("messaging", ".mms", "whatsapp", "telegram", "signal", "messenger", "amni.chat")
    }
}
