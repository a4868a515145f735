/*
 * Makes session ids from a server instance drawn at random once per generator and a counter that
 * starts at a random value and rises by one for each id handed out.
 */
package com.dortaria.diffusion.clients.identity;

import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.session.impl.SessionIdImpl;

import java.security.SecureRandom;
import java.util.concurrent.atomic.AtomicLong;

import net.jcip.annotations.ThreadSafe;

/** Numbers sessions from a random start under a random server instance. */
@ThreadSafe
public final class SessionIdGeneratorImpl implements SessionIdGenerator {
    /**
     * Declared first on purpose: the two fields below read it in their initializers, and field
     * initializers run in textual order.
     */
    private final SecureRandom random = new SecureRandom();
    private final long serverInstance = random.nextLong();
    private final AtomicLong next = new AtomicLong(random.nextLong());

    @Override
    public InternalSessionId nextSessionId() {
        return new SessionIdImpl(serverInstance, next.getAndIncrement());
    }

    @Override
    public long getServerInstance() {
        return serverInstance;
    }
}
