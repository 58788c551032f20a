/*
 * Stand-in for a minified WorkManager helper: clamps a value into a range, handed on to Kotlin's
 * coerceIn.
 */
package f2;

import kotlin.ranges.RangesKt;

public final class f_2 {
    private f_2() {
    }

    public static long i(long value, long minimum, long maximum) {
        return RangesKt.coerceIn(value, minimum, maximum);
    }
}
