/*
 * Resolves a host name with InetAddress.getByName and reports success through an AtomicInteger
 * shared with the caller.
 */
package com.valrono.privline;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The host lookup of PrivlineCheckDomain.lookupDomain, run on its worker thread: sets result to
 * found when the domain resolves, and leaves it unchanged when it does not.
 */
public final class DomainLookupTask implements Runnable {
    private final String domain;
    private final AtomicInteger result;
    private final int found;

    public DomainLookupTask(PrivlineCheckDomain activity, String domain, AtomicInteger result, int found) {
        this.domain = domain;
        this.result = result;
        this.found = found;
    }

    @Override
    public void run() {
        try {
            InetAddress.getByName(domain);
            // Reached only when the lookup returns normally. The AtomicInteger makes this write
            // visible to the thread that reads the result.
            result.set(found);
        } catch (UnknownHostException e) {
            // not found: result stays as it was
        }
    }
}
