/*
 * Checked exception that carries only a caller-supplied message.
 */
package dev.velrozo.campus.staff.offline;

import kotlin.jvm.internal.Intrinsics;

public final class SessionRevokedException extends Exception {
    public SessionRevokedException(String message) {
        super(message);
        Intrinsics.checkNotNullParameter(message, "message");
    }
}
