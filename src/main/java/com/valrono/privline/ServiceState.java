/*
 * Turns the push service's numeric state into a display name.
 */
package com.valrono.privline;

/**
 * The names of the push service's states.
 */
public final class ServiceState {

    /**
     * The name of a service state: 1 started, 2 stopped.
     */
    public static String name(int state) {
        // Every value other than 1, not only 2, gives STOPPED.
        return state == 1 ? "STARTED" : "STOPPED";
    }
}
