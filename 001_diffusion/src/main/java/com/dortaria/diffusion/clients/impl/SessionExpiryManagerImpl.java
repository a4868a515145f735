package com.dortaria.diffusion.clients.impl;

import net.jcip.annotations.Immutable;

/** The expiry manager of a server whose authenticators set no expiry time: there is nothing to watch. */
@Immutable
public final class SessionExpiryManagerImpl implements SessionExpiryManager {
    @Override
    public void setExpiry(ClientPackageInterface client) {
        // No session property sets an expiry time.
    }

    @Override
    public void resetExpiry(ClientPackageInterface client) {
        // No session property sets an expiry time.
    }
}
