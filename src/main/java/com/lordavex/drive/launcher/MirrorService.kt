/*
 * Runs the foreground service that must exist before the projection is created. It posts an
 * ongoing notification, promotes itself, then passes the consent extras to CarMirror.granted.
 */
package com.lordavex.drive.launcher

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

/** Foreground service hosting the MediaProjection that captures the
 *  mirrored app. Receives the consent [Intent] from [MirrorGrant] and
 *  hands it to [CarMirror]. */
class MirrorService : Service() {
    override fun onBind(i: Intent?): IBinder? = null

    override fun onStartCommand(i: Intent?, f: Int, id: Int): Int {
        val ch = "amni_mirror"
        getSystemService(NotificationManager::class.java)
            ?.createNotificationChannel(NotificationChannel(ch, "Apps on the car screen", 2))
        val n = Notification.Builder(this, ch)
            .setContentTitle("Amni-Drive").setContentText("Showing your phone's app on the car screen")
            .setSmallIcon(android.R.drawable.ic_menu_slideshow).setOngoing(true).build()
        if (Build.VERSION.SDK_INT >= 29)
            // On API 29 and later the service is typed for media projection, which the platform
            // requires before a projection can be obtained.
            startForeground(77, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
        else startForeground(77, n)

        // The grant is delivered after startForeground; without it the service stops.
        val data = i?.getParcelableExtra<Intent>("data")
        if (i != null && data != null) CarMirror.granted(this, i.getIntExtra("code", 0), data)
        else stopSelf()
        // Not sticky, so after being killed the service is not recreated with a null intent.
        return START_NOT_STICKY
    }
}
