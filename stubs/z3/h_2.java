/*
 * Stand-in for a minified kotlin-stdlib class: copy of an array range, handed on to the JDK.
 */
package z3;

import java.util.Arrays;

public final class h_2 {
    private h_2() {
    }

    public static byte[] K(byte[] array, int fromIndex, int toIndex) {
        return Arrays.copyOfRange(array, fromIndex, toIndex);
    }
}
