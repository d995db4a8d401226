// Stand-in for the network's DNS-SD (mDNS) as NsdManager sees it: one shared registry for every
// NsdManager of the process, so a device that registers a service is found by another that browses
// its type, and resolving gives this machine (127.0.0.1) with the registered port. Callbacks run on
// the caller's thread.
package stubs

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import java.net.InetAddress
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter
import org.robolectric.shadows.ShadowNsdManager

@Implements(NsdManager::class)
class NsdNetworkStub : ShadowNsdManager() {
    @Implementation
    override fun registerService(info: NsdServiceInfo, protocol: Int, l: NsdManager.RegistrationListener) {
        // The protocol argument is ignored, and a listener given twice replaces its first service;
        // the platform NsdManager throws IllegalArgumentException for any protocol but
        // PROTOCOL_DNS_SD and for a listener already in use.
        synchronized(lock) { services[l] = info }
        l.onServiceRegistered(info)
        browsers.filter { matches(it.value, info) }.keys.forEach { it.onServiceFound(info) }
    }

    @Implementation
    override fun unregisterService(l: NsdManager.RegistrationListener) {
        // A listener that was never registered returns quietly here, where NsdManager throws
        // IllegalArgumentException.
        val info = synchronized(lock) { services.remove(l) } ?: return
        l.onServiceUnregistered(info)
        browsers.filter { matches(it.value, info) }.keys.forEach { it.onServiceLost(info) }
    }

    @Implementation
    override fun discoverServices(type: String, protocol: Int, l: NsdManager.DiscoveryListener) {
        synchronized(lock) { browsers[l] = type }
        l.onDiscoveryStarted(type)
        services.values.filter { matches(type, it) }.forEach { l.onServiceFound(it) }
    }

    @Implementation
    override fun stopServiceDiscovery(l: NsdManager.DiscoveryListener) {
        val type = synchronized(lock) { browsers.remove(l) } ?: return
        l.onDiscoveryStopped(type)
    }

    @Implementation
    override fun resolveService(info: NsdServiceInfo, l: NsdManager.ResolveListener) {
        // The service is matched by name alone, whatever its type, while real mDNS resolves a name
        // within its service type.
        val found = synchronized(lock) { services.values.firstOrNull { it.serviceName == info.serviceName } }
        if (found == null) { l.onResolveFailed(info, NsdManager.FAILURE_INTERNAL_ERROR); return }
        l.onServiceResolved(NsdServiceInfo().apply {
            serviceName = found.serviceName; serviceType = found.serviceType; port = found.port
            host = InetAddress.getByName("127.0.0.1")
        })
    }

    companion object {
        private val lock = Any()
        private val services = LinkedHashMap<NsdManager.RegistrationListener, NsdServiceInfo>()
        private val browsers = LinkedHashMap<NsdManager.DiscoveryListener, String>()

        private fun matches(type: String, info: NsdServiceInfo) =
            type.trim('.') == info.serviceType.trim('.')

        @Resetter @JvmStatic fun clear() { synchronized(lock) { services.clear(); browsers.clear() }; ShadowNsdManager.reset() }
    }
}
