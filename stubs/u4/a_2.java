/*
 * Stand-in for a minified kotlin-stdlib class: the UTF-8 charset of kotlin.text.Charsets.
 */
package u4;

import java.nio.charset.Charset;

import kotlin.text.Charsets;

public final class a_2 {
    public static final Charset a = Charsets.UTF_8;

    private a_2() {
    }
}
