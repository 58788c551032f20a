/*
 * Stand-in for a minified OkHttp class: the address a route leads to, compared and hashed as the
 * okhttp3.Address it holds.
 */
package d5;

import okhttp3.Address;

public final class a_2 {
    public final Address address;

    public a_2(Address address) {
        this.address = address;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof a_2 && ((a_2) other).address.equals(address);
    }

    @Override
    public int hashCode() {
        return address.hashCode();
    }
}
