/*
 * Stand-in for a minified WorkManager class: the network request a constraint may carry; none here.
 */
package g2;

public final class g_2 {
    public static final Object b = new g_2(null);
    public final Object request;

    public g_2(Object request) {
        this.request = request;
    }
}
