/*
 * Immutable value holding an address, a proxy and a socket address, compared field by field in
 * equals and hashed over the same three fields. toString shows only the socket address.
 */
package d5;

import java.net.InetSocketAddress;
import java.net.Proxy;

import kotlin.jvm.internal.Intrinsics;

import okhttp3.Address;

public final class Route {
    public final Address address;
    public final Proxy proxy;
    public final InetSocketAddress socketAddress;

    public Route(Address address, Proxy proxy, InetSocketAddress inetSocketAddress) {
        Intrinsics.checkNotNullParameter(inetSocketAddress, "socketAddress");
        this.address = address;
        this.proxy = proxy;
        this.socketAddress = inetSocketAddress;
    }

    public final boolean equals(Object obj) {
        if ((obj instanceof Route) && Intrinsics.areEqual(((Route) obj).address, this.address) && Intrinsics.areEqual(((Route) obj).proxy, this.proxy) && Intrinsics.areEqual(((Route) obj).socketAddress, this.socketAddress)) {
            return true;
        }
        return false;
    }

    public final int hashCode() {
        // The hash is ((hash(address) + 527) * 31 + hash(proxy)) * 31 + hash(socketAddress), so
        // every field that equals compares feeds the result.
        int addressHash = this.address.hashCode();
        return this.socketAddress.hashCode() + ((this.proxy.hashCode() + ((addressHash + 527) * 31)) * 31);
    }

    public final String toString() {
        return "Route{" + this.socketAddress + "}";
    }
}
