/*
 * Advertises this device as a DNS-SD service through Android's NsdManager and browses for others
 * of the same type, turning each resolved service into a Peer. Found services are resolved one at
 * a time: the pending queue and the resolving flag, both guarded by the pending lock, hold later
 * finds until the current resolve completes. Each completion then starts the next queued resolve
 * with the same listener. The registration and discovery listeners are kept so stop() can tear
 * both down and drop queued services. Progress and errors reach callers only as text through
 * onStatus.
 */
package com.lordavex.drive.link

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Build

/** mDNS / Bonjour service registration + browse for Amni Link. */
class LinkDiscovery(context: Context) {
    private val nsd = context.getSystemService(Context.NSD_SERVICE) as NsdManager
    private var reg: NsdManager.RegistrationListener? = null
    private var disc: NsdManager.DiscoveryListener? = null
    // Older NsdManager versions allow only one resolve at a time, so found services wait here.
    private val pending = ArrayDeque<NsdServiceInfo>()
    /**
     * True while a resolve is in flight; only next() clears it, and only when it finds the queue
     * empty.
     */
    private var resolving = false

    data class Peer(val name: String, val host: String, val port: Int)

    fun advertise(onStatus: (String) -> Unit = {}) {
        val info = NsdServiceInfo().apply {
            // "AmniDrive-" takes 10 characters, so only the first 30 characters of the model
            // survive; a 35-character model yields a 45-character name cut to 40.
            serviceName = ("AmniDrive-" + Build.MODEL).take(40)
            serviceType = LinkProto.SERVICE_TYPE
            port = LinkProto.PORT
        }
        val l = object : NsdManager.RegistrationListener {
            override fun onServiceRegistered(s: NsdServiceInfo) { onStatus("NSD · advertising ${s.serviceName}") }
            override fun onRegistrationFailed(s: NsdServiceInfo, code: Int) { onStatus("NSD · advertise fail $code") }
            override fun onServiceUnregistered(s: NsdServiceInfo) { onStatus("NSD · unregistered") }
            override fun onUnregistrationFailed(s: NsdServiceInfo, code: Int) {}
        }
        // Stored before registering, so stop() can unregister it; it stays stored even if
        // registerService throws.
        reg = l
        try {
            nsd.registerService(info, NsdManager.PROTOCOL_DNS_SD, l)
        } catch (e: Exception) {
            onStatus("NSD · ${e.message}")
        }
    }

    fun browse(onPeer: (Peer) -> Unit, onStatus: (String) -> Unit = {}) {
        val l = object : NsdManager.DiscoveryListener {
            override fun onDiscoveryStarted(regType: String) { onStatus("NSD · browsing") }
            override fun onServiceFound(s: NsdServiceInfo) {
                // Anything whose type lacks this substring is ignored and never queued.
                if (!s.serviceType.contains("amni-link")) return
                synchronized(pending) {
                    // The check and the set happen under one lock, so two found callbacks cannot
                    // both start a resolve.
                    if (resolving) { pending.addLast(s); return }
                    resolving = true
                }
                nsd.resolveService(s, object : NsdManager.ResolveListener {
                    private fun next() {
                        val n = synchronized(pending) {
                            // The flag is cleared under the same lock as the empty check, so a
                            // service found concurrently is either dequeued here or starts its own
                            // resolve, never stranded.
                            pending.removeFirstOrNull().also { if (it == null) resolving = false }
                        } ?: return
                        nsd.resolveService(n, this)
                    }
                    override fun onResolveFailed(s: NsdServiceInfo, code: Int) { onStatus("NSD · resolve fail $code"); next() }
                    override fun onServiceResolved(resolved: NsdServiceInfo) {
                        // Advancing first keeps the queue moving even when the host check below
                        // returns early.
                        next()
                        // A resolved service without a host address produces no Peer.
                        val host = resolved.host?.hostAddress ?: return
                        onPeer(Peer(resolved.serviceName, host, resolved.port))
                        onStatus("NSD · found ${resolved.serviceName} @ $host:${resolved.port}")
                    }
                })
            }
            override fun onServiceLost(s: NsdServiceInfo) { onStatus("NSD · lost ${s.serviceName}") }
            override fun onDiscoveryStopped(serviceType: String) {}
            override fun onStartDiscoveryFailed(serviceType: String, code: Int) { onStatus("NSD · browse fail $code") }
            override fun onStopDiscoveryFailed(serviceType: String, code: Int) {}
        }
        disc = l
        try {
            nsd.discoverServices(LinkProto.SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, l)
        } catch (e: Exception) {
            onStatus("NSD · ${e.message}")
        }
    }

    fun stop() {
        // Each teardown step has its own try, so a failed unregister still lets discovery stop.
        try { reg?.let { nsd.unregisterService(it) } } catch (_: Exception) {}
        try { disc?.let { nsd.stopServiceDiscovery(it) } } catch (_: Exception) {}
        synchronized(pending) { pending.clear() }
        reg = null; disc = null
    }
}
