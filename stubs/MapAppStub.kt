// Stand-in for the companion map app (package com.amniscient.map): its bound service for action
// com.amniscient.DASH_INPUT, which takes launcher/CarEmbed's Messenger messages (HELLO 1, TOUCH 2, KEY 3,
// SURFACE 4, LOCATION 6, TEXT 7, CONFIG 10) and can ask back for GONE 5, VOICE_REQ 8 and KB_REQ 9.
// [install] makes it resolvable and bindable under Robolectric, as installing the app would on a device.
package stubs

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Messenger
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList

class MapAppStub {
    /** Messages received, as text: "HELLO", "SURFACE 800x480@240", "TEXT q=cafe go=true autoGo=true", … */
    val seen = CopyOnWriteArrayList<String>()
    private var host: Messenger? = null

    val messenger = Messenger(Handler(Looper.getMainLooper()) { m ->
        seen += when (m.what) {
            1 -> { host = m.replyTo; "HELLO" }
            2 -> (m.obj as android.view.MotionEvent).let { "TOUCH ${it.actionMasked} ${it.x} ${it.y}" }
            3 -> (m.obj as android.view.KeyEvent).let { "KEY ${it.action} ${it.keyCode}" }
            4 -> m.data.let { "SURFACE ${it.getInt("w")}x${it.getInt("h")}@${it.getInt("dpi")}" }
            6 -> (m.obj as android.location.Location).let { "LOCATION ${it.latitude},${it.longitude}" }
            7 -> m.data.let { "TEXT q=${it.getString("q")} go=${it.getBoolean("go")} autoGo=${it.getBoolean("autoGo")}" }
            10 -> m.data.let { b -> "CONFIG " + b.keySet().sorted().joinToString(",") { "$it=${b.get(it)}" } }
            else -> "? ${m.what}"
        }
        true
    })

    /** Ask the host for something: 5 GONE, 8 VOICE_REQ, 9 KB_REQ. */
    fun ask(what: Int) { host?.send(Message.obtain(null, what)) }

    fun install(ctx: Context) {
        val cn = ComponentName(PKG, "$PKG.DashInputService")
        val pm = shadowOf(ctx.packageManager)
        pm.installPackage(PackageInfo().apply {
            packageName = PKG; longVersionCode = 1
            applicationInfo = ApplicationInfo().apply { packageName = PKG }
        })
        pm.addServiceIfNotPresent(cn)
        pm.addIntentFilterForService(cn, IntentFilter(ACTION))
        shadowOf(ctx.applicationContext as android.app.Application)
            .setComponentNameAndServiceForBindServiceForIntent(Intent(ACTION).setPackage(PKG), cn, messenger.binder)
    }

    companion object {
        const val PKG = "com.amniscient.map"
        const val ACTION = "com.amniscient.DASH_INPUT"
    }
}
