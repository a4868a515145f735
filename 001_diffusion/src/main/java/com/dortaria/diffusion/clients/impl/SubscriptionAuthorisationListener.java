package com.dortaria.diffusion.clients.impl;

import com.dortaria.diffusion.multiplexer.server.MultiplexerManagerImpl;
import com.dortaria.diffusion.server.security.authorisation.model.PermissionsImpactCalculator;
import com.dortaria.diffusion.server.security.persistence.store.security.SecurityStore;

import com.dortaria.repackaged.picocontainer.Startable;

import net.jcip.annotations.ThreadSafe;

/**
 * The subscription authorisation listener: from the server's start, each change of the security
 * store has the subscriptions of the sessions it affects evaluated again, so that a session
 * subscribes to the topics it may now read and is unsubscribed from those it no longer may.
 */
@ThreadSafe
public final class SubscriptionAuthorisationListener implements Startable {

    private final SecurityStore store;
    private final MultiplexerManagerImpl multiplexerManager;
    private final PermissionsImpactCalculator calculator;

    /** Constructor. */
    public SubscriptionAuthorisationListener(
        SecurityStore store, MultiplexerManagerImpl multiplexerManager, PermissionsImpactCalculator calculator) {
        this.store = store;
        this.multiplexerManager = multiplexerManager;
        this.calculator = calculator;
    }

    @Override
    public void start() {
        store.addListener((before, after) -> multiplexerManager.getMultiplexer().evaluateSubscriptions(
            session -> calculator.affects(before, after, session.getAssignedRoles())));
    }

    @Override
    public void stop() {
        // The store goes with the server.
    }
}
