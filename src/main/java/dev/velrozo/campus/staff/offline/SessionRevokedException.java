/*
 * Checked exception that carries only a caller-supplied message.
 */
package dev.velrozo.campus.staff.offline;

import m4.i_2;

public final class SessionRevokedException extends Exception {
    public SessionRevokedException(String message) {
        super(message);
        i_2.e("message", message);
    }
}
