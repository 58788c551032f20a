/*
 * Immutable value holding an a_2 address, a proxy and a socket address, compared field by field in
 * equals and hashed over the same three fields. toString shows only the socket address.
 */
package d5;

import java.net.InetSocketAddress;
import java.net.Proxy;

import kotlin.jvm.internal.Intrinsics;

public final class z_2 {
    public final a_2 a;
    public final Proxy b;
    public final InetSocketAddress c;

    public z_2(a_2 address, Proxy proxy, InetSocketAddress inetSocketAddress) {
        Intrinsics.checkNotNullParameter(inetSocketAddress, "socketAddress");
        this.a = address;
        this.b = proxy;
        this.c = inetSocketAddress;
    }

    public final boolean equals(Object obj) {
        if ((obj instanceof z_2) && Intrinsics.areEqual(((z_2) obj).a, this.a) && Intrinsics.areEqual(((z_2) obj).b, this.b) && Intrinsics.areEqual(((z_2) obj).c, this.c)) {
            return true;
        }
        return false;
    }

    public final int hashCode() {
        // The hash is ((hash(a) + 527) * 31 + hash(b)) * 31 + hash(c), so every field that equals
        // compares feeds the result.
        int addressHash = this.a.hashCode();
        return this.c.hashCode() + ((this.b.hashCode() + ((addressHash + 527) * 31)) * 31);
    }

    public final String toString() {
        return "Route{" + this.c + "}";
    }
}
