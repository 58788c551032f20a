/*
 * Stand-in for Capacitor's PermissionState: whether the permissions of an alias are granted, or
 * are still to be asked for.
 */
package com.getcapacitor;

public enum PermissionState {
    GRANTED,
    PROMPT
}
