/*
 * Stand-in for a minified WorkManager class: the work spec of a request. h is the repeat interval
 * and i the flex (ms), j the constraints, l the backoff policy (1 exponential, else linear) and m
 * the backoff delay (ms).
 */
package f2;

import w1.d_2;

public final class p_2 {
    public static final String y = "WorkSpec";
    public long h;
    public long i;
    public d_2 j;
    public int l = 1;
    public long m = 30000L;
}
