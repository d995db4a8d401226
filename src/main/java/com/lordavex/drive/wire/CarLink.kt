package com.lordavex.drive.wire

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.car.app.connection.CarConnection
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The car connection as one value: the host's CarConnection type (0 none, 1 native, 2 Android
 * Auto projection), or 2 while this app's own Android Auto session with a head unit is live.
 */
object CarLink {
    private val _type = MutableStateFlow(CarConnection.CONNECTION_TYPE_NOT_CONNECTED)
    val type: StateFlow<Int> = _type

    /** Any car connection, native or projected. */
    val connected: Boolean get() = _type.value != CarConnection.CONNECTION_TYPE_NOT_CONNECTED

    /** Android Auto is projecting. */
    val projecting: Boolean get() = _type.value == CarConnection.CONNECTION_TYPE_PROJECTION

    @Volatile private var started = false
    @Volatile private var hostType = CarConnection.CONNECTION_TYPE_NOT_CONNECTED
    @Volatile private var sessions = 0

    /** Observes the host's car connection; later calls do nothing. */
    fun start(ctx: Context) {
        if (started) return
        started = true
        val app = ctx.applicationContext
        val observe = Runnable {
            CarConnection(app).type.observeForever { t -> hostType = t ?: 0; publish() }
        }
        // LiveData may only be observed on the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) observe.run()
        else Handler(Looper.getMainLooper()).post(observe)
    }

    /** Marks one of this app's own Android Auto sessions as live or ended. */
    @Synchronized
    fun sessionLive(live: Boolean) {
        sessions = if (live) sessions + 1 else maxOf(0, sessions - 1)
        publish()
    }

    @Synchronized
    private fun publish() {
        _type.value = if (sessions > 0) CarConnection.CONNECTION_TYPE_PROJECTION else hostType
    }
}
