/*
 * Stand-in for the host's side of VpnService.Builder under Robolectric; not part of the app.
 * Robolectric's Builder can't take a String address (NoSuchMethodError) and establish() gives null.
 * Here establish() gives one end of a real pipe for the address and route it was given, and null, as
 * the system does, while the app holds no VPN consent. Registered in robolectric.properties.
 */
package stubs

import android.net.VpnService
import android.os.ParcelFileDescriptor
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(VpnService.Builder::class)
class VpnBuilderShadow {
    @RealObject
    lateinit var builder: VpnService.Builder
    private var address: String? = null
    private var route: String? = null

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder {
        this.address = "$address/$prefixLength"
        return builder
    }

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder {
        route = "$address/$prefixLength"
        return builder
    }

    @Implementation
    fun establish(): ParcelFileDescriptor? {
        if (address == null || route == null || VpnService.prepare(RuntimeEnvironment.getApplication()) != null) {
            return null
        }
        established = ParcelFileDescriptor.createPipe()[0]
        return established
    }

    companion object {
        /** The interface that establish() gave last. */
        var established: ParcelFileDescriptor? = null
    }
}
