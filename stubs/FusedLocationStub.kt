// Stand-in for Google Play services' fused location provider (a host program these machines don't
// have): a Robolectric shadow of LocationServices whose client passes each fix the device's location
// providers report (LocationManager's passive provider) to the LocationCallbacks registered with it,
// on the looper they give. Only the calls the app makes are served.
package stubs

import android.content.Context
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.Tasks
import java.lang.reflect.Proxy
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(LocationServices::class)
class FusedLocationStub {
    companion object {
        @JvmStatic @Implementation
        fun getFusedLocationProviderClient(context: Context): FusedLocationProviderClient {
            val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            val listeners = HashMap<LocationCallback, LocationListener>()
            val type = FusedLocationProviderClient::class.java
            return Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, m, args ->
                val callback = args?.firstOrNull { it is LocationCallback } as LocationCallback?
                when {
                    callback != null && m.name == "requestLocationUpdates" -> {
                        val l = LocationListener { callback.onLocationResult(LocationResult.create(listOf(it))) }
                        listeners[callback] = l
                        lm.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, (args[0] as LocationRequest).intervalMillis, 0f, l, args[2] as Looper)
                        Tasks.forResult(null)
                    }
                    callback != null && m.name == "removeLocationUpdates" -> {
                        listeners.remove(callback)?.let { lm.removeUpdates(it) }
                        Tasks.forResult(null)
                    }
                    else -> throw UnsupportedOperationException("${m.name} is not served by the stand-in")
                }
            } as FusedLocationProviderClient
        }
    }
}
