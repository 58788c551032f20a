/*
 * Stand-in for a minified kotlin-stdlib type: a supplier with no arguments, usable wherever Kotlin
 * takes a () -> Any function.
 */
package l4;

import kotlin.jvm.functions.Function0;

public interface a_2 extends Function0<Object> {
    Object b();

    @Override
    default Object invoke() {
        return b();
    }
}
