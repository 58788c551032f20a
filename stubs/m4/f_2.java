/*
 * Stand-in for a minified kotlin-stdlib class: the marker that tells a synthetic constructor from
 * the plain one.
 */
package m4;

public final class f_2 {
    private f_2() {
    }
}
