/*
 * Stand-in for a minified kotlin-stdlib class: Kotlin's null and equality checks, handed on to
 * kotlin.jvm.internal.Intrinsics.
 */
package m4;

import kotlin.jvm.internal.Intrinsics;

public final class i_2 {
    private i_2() {
    }

    public static boolean a(Object first, Object second) {
        return Intrinsics.areEqual(first, second);
    }

    public static void b(Object value) {
        Intrinsics.checkNotNull(value);
    }

    public static void d(String expression, Object value) {
        Intrinsics.checkNotNullExpressionValue(value, expression);
    }

    public static void e(String parameter, Object value) {
        Intrinsics.checkNotNullParameter(value, parameter);
    }
}
