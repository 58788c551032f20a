/*
 * Stand-in for a minified kotlin-stdlib class: string helpers, handed on to kotlin.text.StringsKt.
 */
package u4;

import java.util.List;

import kotlin.text.StringsKt;

public final class d_2 {
    private d_2() {
    }

    public static boolean h0(CharSequence text) {
        return StringsKt.isBlank(text);
    }

    public static List<String> n0(CharSequence text, char[] delimiters) {
        return StringsKt.split(text, delimiters, false, 0);
    }
}
